// Stand-in for the outside SDK: a local error, a type number with a Russian message.
package com.altatro.paycontrol.sdk.utils;

public class PCError {
    private final int type;

    public PCError(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }

    public String getMessage() {
        switch (type) {
            case 0:
                return "Неверные или неизвестные данные";
            case 6:
                return "Не указано имя ключа";
            case 7:
                return "Не указан пароль";
            case 8:
                return "Неверный пароль";
            case 9:
                return "Ключ не разблокирован, введите пароль";
            case 10:
                return "Ключ не найден";
            case 11:
                return "Ключ с таким именем уже существует";
            case 12:
                return "Неверная часть ключа";
            case 26:
                return "Ошибка контрольной суммы ключа";
            case 27:
                return "Пароль не соответствует политике ключа";
            default:
                return "Ошибка (код " + type + ")";
        }
    }
}
