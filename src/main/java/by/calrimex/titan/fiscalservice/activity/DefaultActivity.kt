package by.calrimex.titan.fiscalservice.activity

import android.app.Activity

/**
 * Вспомогательная, пустая активность.
 */

class DefaultActivity : Activity()
