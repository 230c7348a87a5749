package app.result

/** A caught result as an ApiResult: its value on success, its exception otherwise. */
fun <T> Result<T>.asApiResult(): ApiResult<T> = fold({ ApiResult.success(it) }, { ApiResult.failure(it) })
