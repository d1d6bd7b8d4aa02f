/*
 * Holds one API call's optional payload, error text and status code.
 */
package com.fenriza.notify.data

data class ApiResult<T>(
    val data: T? = null,
    val errorMessage: String? = null,
    val statusCode: Int? = null,
) {
    /**
     * True only when data is present and no error is set; statusCode plays no part.
     */
    val isSuccess: Boolean
        get() = data != null && errorMessage == null
}
