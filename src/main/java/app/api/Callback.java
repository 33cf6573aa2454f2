package app.api;

/**
 * Result callback of the API and dialog helpers. Callers override either method; each forwards to
 * the other, so a call on one reaches whichever was overridden.
 */
public interface Callback {
    default void onResult(Object obj) {
        onResponse(obj);
    }

    default void onResponse(Object obj) {
        onResult(obj);
    }
}
