/*
 * An IOException for an audio-service HTTP error that keeps the status code and picks a Russian
 * user-facing message for it. 401 and 403 tell the user to connect the device, 404 says the job no
 * longer exists on the server, and 429 says the server is busy. Any other code, e.g. 500, gets the
 * generic text ending "HTTP 500".
 */
package app.audiobook.background;

import java.io.IOException;

public final class HttpErrorException extends IOException {
    /**
     * Kept alongside the message, so handlers can branch on the status without parsing text.
     */
    public final int httpCode;

    public HttpErrorException(int httpCode) {
        // The message is worked out in a static helper because the super call must come first in a
        // constructor.
        super(messageFor(httpCode));
        this.httpCode = httpCode;
    }

    /**
     * 401 and 403 share one message. Codes without a case, including 2xx, get the generic message
     * with the code.
     */
    private static String messageFor(final int httpCode) {
        switch (httpCode) {
            case 401:
                return "Нет доступа к аудиосервису. Подключите устройство в настройках.";
            case 403:
                return "Нет доступа к аудиосервису. Подключите устройство в настройках.";
            case 404:
                return "Задание больше не существует на сервере. Создайте аудиокнигу повторно.";
            case 429:
                return "Сервер занят. Повторите позже.";
            default:
                return "Сервер аудиокниг вернул HTTP " + httpCode;
        }
    }
}
