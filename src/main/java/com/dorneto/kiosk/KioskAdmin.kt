package com.dorneto.kiosk

import android.app.admin.DeviceAdminReceiver

/** The device-admin receiver that Kiosk names as the admin component; device owner is set on it. */
class KioskAdmin : DeviceAdminReceiver()
