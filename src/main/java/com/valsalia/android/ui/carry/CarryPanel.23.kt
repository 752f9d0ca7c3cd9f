package com.valsalia.android.ui.carry
