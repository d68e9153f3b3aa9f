/*
 * One InstallResult kind, for an install request that was handed off. It has no fields, so every
 * instance equals every other and all share one fixed hash.
 */
package app.update2;

public final class Submitted implements InstallResult {

    public final boolean equals(Object obj) {
        if (this != obj && !(obj instanceof Submitted)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return 1671465265;
    }

    public final String toString() {
        return "Submitted(message=Запрос на установку обновления передан Android.)";
    }
}
