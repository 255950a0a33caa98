package unnamed;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments: the hosting activity, and the host a fragment reports to, which is
 * its parent fragment when it is nested and its activity otherwise.
 */
public class BaseFragment extends Fragment {

    public BaseToolbarActivity getBaseActivity() {
        return (BaseToolbarActivity) getActivity();
    }

    public Object getHostListener() {
        return getParentFragment() != null ? getParentFragment() : getActivity();
    }
}
