package com.dorneto.analyze

/** What a balance change was judged to be; stored by name in the event table. */
enum class EventType { SPEND, TOPUP, GRANT, GRANT_EXPIRY, AMBIGUOUS }
