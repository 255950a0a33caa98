package unnamed;

import android.content.Context;

import java.lang.reflect.Type;

/**
 * An ApiRequest sent with the GET method.
 */
public class GetApiRequest<T> extends ApiRequest<T> {

    public GetApiRequest(Context context, Type responseType, String path) {
        super(context, responseType, path);
        setMethod(HttpMethod.GET);
    }
}
