/*
 * Immutable result envelope created only through the success and fail factories. Success carries
 * data and a null message; failure carries a message and null data. Serialized, it has success,
 * message and data fields.
 */
package com.garnedor.idp.common.response;

/**
 * 接口统一返回结果
 *
 * @param <T> 数据类型
 */
public class ApiResponse<T> {

    /**
     * 是否成功
     */
    private final boolean success;

    /**
     * 失败原因
     */
    private final String message;

    /**
     * 数据
     */
    private final T data;

    /**
     * Private so that the two factories are the only ways to build one.
     */
    private ApiResponse(boolean success, String message, T data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    /**
     * Message is always null here; null data is still a success.
     */
    public static <T> ApiResponse<T> success(T data) {
        return new ApiResponse<>(true, null, data);
    }

    /**
     * Data is always null on failure.
     */
    public static <T> ApiResponse<T> fail(String message) {
        return new ApiResponse<>(false, message, null);
    }

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getData() {
        return data;
    }
}
