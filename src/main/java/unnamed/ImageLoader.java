/*
 * Wraps Picasso so callers describe an image with an ImageRequest (URL, target view, placeholder)
 * and learn the outcome through an optional ImageCallback. Every entry point goes through
 * createRequest, which starts a Picasso load of the URL and adds the placeholder when its id is
 * positive. load draws into the request's ImageView, fetch only downloads into Picasso's cache
 * with no view, and loadOffline makes the same fetch under the OFFLINE policy, so it succeeds only
 * from an existing cached copy. ImageRequestBuilder fills an ImageRequest, copying only the values
 * that are set.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

public class ImageLoader {

    private Context mContext;
    private Picasso picasso;

    public ImageLoader(final Context context) {
        mContext = context;
        picasso = Picasso.with(context);
    }

    /**
     * Throws before Picasso is contacted if no target is set; a null callback is allowed and just
     * means nobody hears the outcome.
     */
    public void load(final ImageRequest request, final ImageCallback callback) {
        if (request.getTarget() == null)
            throw new NullPointerException("No ImageView attached with the Request");

        // Each Picasso outcome is passed on with the same request object, so the caller can tell
        // which load finished.
        createRequest(request).into(request.getTarget(), new Callback() {
            @Override
            public void onSuccess() {
                if (callback != null)
                    callback.onLoaded(request);
            }

            @Override
            public void onError() {
                if (callback != null)
                    callback.onFailed(request);
            }
        });
    }

    public void load(final ImageRequest request) {
        load(request, null);
    }

    public interface ImageCallback {
        void onLoaded(ImageRequest request);

        void onFailed(ImageRequest request);
    }

    /**
     * Unlike load, no target is needed, since the image only goes into the cache.
     */
    public void fetch(final ImageRequest request, final ImageCallback callback) {
        createRequest(request).fetch(new Callback() {
            @Override
            public void onSuccess() {
                if (callback != null)
                    callback.onLoaded(request);
            }

            @Override
            public void onError() {
                if (callback != null)
                    callback.onFailed(request);
            }
        });
    }

    public void fetch(final ImageRequest request) {
        fetch(request, null);
    }

    public void loadOffline(final ImageRequest request, final ImageCallback callback) {
        RequestCreator creator = createRequest(request);
        // OFFLINE makes Picasso skip the network, so onFailed is reported when the image is not
        // already cached.
        creator.networkPolicy(NetworkPolicy.OFFLINE);

        creator.fetch(new Callback() {
            @Override
            public void onSuccess() {
                if (callback != null)
                    callback.onLoaded(request);
            }

            @Override
            public void onError() {
                if (callback != null)
                    callback.onFailed(request);
            }
        });
    }

    private RequestCreator createRequest(final ImageRequest request) {
        RequestCreator creator = picasso.load(request.getUrl());
        // An id of 0, the default for an unset int, or any negative id adds no placeholder.
        if (request.getPlaceholderRes() > 0) {
            creator.placeholder(request.getPlaceholderRes());
        }
        return creator;
    }

    public static class ImageRequest {
        private ImageView target;
        private String url;
        private int placeholderRes;

        public ImageView getTarget() {
            return target;
        }

        public void setTarget(final ImageView target) {
            this.target = target;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(final String url) {
            this.url = url;
        }

        public int getPlaceholderRes() {
            return placeholderRes;
        }

        public void setPlaceholderRes(final int placeholderRes) {
            this.placeholderRes = placeholderRes;
        }
    }

    public static class ImageRequestBuilder {
        private ImageView target;
        private String url;
        private int placeholderRes;

        public ImageRequestBuilder withUrl(final String url) {
            this.url = url;
            return this;
        }

        public ImageRequestBuilder withTarget(final ImageView target) {
            this.target = target;
            return this;
        }

        public ImageRequest build() {
            ImageRequest request = new ImageRequest();

            // A null or empty url leaves the request's url null rather than empty.
            if (!TextUtils.isEmpty(url)) {
                request.setUrl(url);
            }

            if (target != null) {
                request.setTarget(target);
            }

            if (placeholderRes != 0) {
                request.setPlaceholderRes(placeholderRes);
            }

            return request;
        }
    }
}
