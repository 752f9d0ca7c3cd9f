package com.valsalia.core.engines
