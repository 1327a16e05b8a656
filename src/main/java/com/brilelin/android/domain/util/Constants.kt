/*
 * Holds app-wide constants: server addresses, response and status codes, timing intervals in
 * milliseconds, preference and intent-extra keys, and the purchase product ID.
 */
package com.brilelin.android.domain.util

const val API_BASE_URL = "http://service.example/"

/**
 * Response codes are strings, and isSuccessful compares a value against RESPONSE_SUCCESS.
 */
const val RESPONSE_ERROR_UNEXPECTED = "0"
const val RESPONSE_SUCCESS = "1"
const val RESPONSE_ERROR_REQUEST = "2"
const val RESPONSE_ERROR_TRY_AGAIN = "3"
const val RESPONSE_ERROR_WAIT = "4"

const val REQUEST_CODE_PURCHASE_NUMBER = 1
/**
 * Status codes are Ints, separate from the string response codes above.
 */
const val STATUS_WAITING = 0
const val STATUS_SUCCESS = 1
const val STATUS_TIMEOUT = -1

const val PRODUCT_ID = "vsim.telegramphonenumber.purchased"
const val SPLASH_TIME = 2000L
/**
 * Intervals are in milliseconds, so 10 * 1000L is 10,000 ms.
 */
const val UPDATE_INTERVAL = 10 * 1000L   /* 10 secs */
const val RELOAD_PURCHASE_INTERVAL = 1 * 1000L   /* 1 sec */
const val RELOAD_DELETE_INTERVAL = 1 * 1000L   /* 1 sec */

const val KEY_DELETE_TIME = "key_delete_time"
const val KEY_DELETED_NUMBER_ID = "key_deleted_number_id"

const val CONTACT_EMAIL = "support@service.example"

const val EXTRA_URL = "extra_url"
const val EXTRA_TITLE = "extra_title"
const val EXTRA_TOKEN = "extra_token"
const val EXTRA_COUNTRY = "extra_country"

const val HOW_TO_USE_URL = "http://service.example/vsim/frontAndroid/howtouse_TE.html"
const val USER_AGREEMENT_URL = "http://service.example/vsim/frontAndroid/policy.html"
