package by.calrimex.titan.fiscalservice.providers

const val AUTHORITY = "by.calrimex.titan.fiscalservice"
const val URI_MATCH = 10
