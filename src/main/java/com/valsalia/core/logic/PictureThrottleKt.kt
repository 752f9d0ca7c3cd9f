package com.valsalia.core.logic
