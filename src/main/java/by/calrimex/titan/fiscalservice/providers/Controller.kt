package by.calrimex.titan.fiscalservice.providers

const val CMD_FISCAL_SERVICE_INFO = "fiscal_service_info"
