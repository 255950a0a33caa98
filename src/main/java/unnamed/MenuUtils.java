package unnamed;

import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.Menu;
import android.view.MenuItem;

public class MenuUtils {
    /**
     * Visits only the menu's top-level items; items inside submenus are not tinted.
     */
    public static void tintMenuIcons(final Menu menu, final int color) {
        for (int i = 0; i < menu.size(); i++) {
            tintIcon(color, menu.getItem(i));
        }
    }

    /**
     * Items without an icon are left unchanged.
     */
    private static void tintIcon(final int color, final MenuItem item) {
        final Drawable icon = item.getIcon();
        if (icon != null) {
            // If we have an icon, we need to mutate it so that we don't tint the
            // resources!
            final Drawable drawable = DrawableCompat.wrap(icon);
            icon.mutate();
            DrawableCompat.setTint(drawable, color);
            item.setIcon(drawable);
        }
    }
}
