/*
 * Called with a finished request's status code and its parsed result or error.
 */
package unnamed;

public interface RequestCallback<T> {

    public void onSuccess(ApiRequest<T> request, int statusCode, T response);

    public void onFailure(ApiRequest<T> request, int statusCode, Object error);
}
