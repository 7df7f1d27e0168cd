package com.dorneto.analyze

/** CONFIDENT when the balance fields decide the type alone, INFERRED when rate or p99 did. */
enum class Confidence { CONFIDENT, INFERRED }
