package unnamed;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import java.lang.reflect.Type;

/**
 * Loads a list page by page. fetchNext sends the first request when nothing has been fetched yet
 * and the next one after that, replacing any request still running; scrolling the list to its
 * last row fetches the next page unless one is already loading. Every response goes to the given
 * callback.
 */
public abstract class PagedListLoader {

    private final RequestCallback callback;
    private ApiRequest<?> currentRequest;
    private boolean started = false;

    public PagedListLoader(Context context, Type responseType, RecyclerView recyclerView,
                           RequestCallback callback, RecyclerView.OnScrollListener scrollListener) {
        this.callback = callback;
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                int lastVisible = ((LinearLayoutManager) view.getLayoutManager()).findLastVisibleItemPosition();
                if (!isLoading() && lastVisible >= 0 && lastVisible == view.getAdapter().getItemCount() - 1) {
                    fetchNext();
                }
            }
        });
    }

    public abstract ApiRequest<?> createFirstRequest();

    /**
     * Null when there is nothing more to fetch.
     */
    public abstract ApiRequest<?> createNextRequest();

    public void fetchNext() {
        if (isLoading()) {
            currentRequest.cancel(true);
        }
        ApiRequest<?> request = started ? createNextRequest() : createFirstRequest();
        if (request != null) {
            started = true;
            currentRequest = request;
            request.setListener(callback);
            request.execute();
        }
    }

    private boolean isLoading() {
        return currentRequest != null && currentRequest.getStatus() != AsyncTask.Status.FINISHED;
    }
}
