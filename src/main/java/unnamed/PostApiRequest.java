package unnamed;

import android.content.Context;

import java.lang.reflect.Type;

/**
 * An ApiRequest sent with the POST method.
 */
public class PostApiRequest<T> extends ApiRequest<T> {

    public PostApiRequest(Context context, Type responseType, String path) {
        super(context, responseType, path);
        setMethod(HttpMethod.POST);
    }
}
