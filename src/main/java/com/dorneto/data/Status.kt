package com.dorneto.data

/** The dashboard's connection state, shown as the status pill. */
enum class Status { CONNECTED, CONNECTING, STALE, INVALID_KEY, RATE_LIMITED, INSUFFICIENT, NO_KEY }
