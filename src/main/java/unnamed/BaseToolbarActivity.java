package unnamed;

import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of every screen. The action bar is set up once the content view is in place; navigation
 * mode 0 shows the up arrow, which acts as Back, and mode 1 is a top-level screen without it.
 */
public class BaseToolbarActivity extends AppCompatActivity {

    protected Menu optionsMenu;

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setupToolbar();
    }

    protected void setupToolbar() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(getNavigationMode() == 0);
    }

    protected int getNavigationMode() {
        return 0;
    }

    public BaseToolbarActivity self() {
        return this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        optionsMenu = menu;
        // An item shown through an action view gets no item click of its own, so a tap on the
        // view is handed on as one.
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.getActionView() != null) {
                item.getActionView().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onOptionsItemSelected(item);
                    }
                });
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
