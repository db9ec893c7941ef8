// Stands in for com.cloudgarden.resource.SWTResourceManager, the resource cache of an outside GUI builder (not in any registry).
package com.cloudgarden.resource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Widget;

/**
 * Caches the fonts, colours and cursors of the forms on the default Display.
 * When the last widget registered with registerResourceUser is disposed,
 * every cached resource is disposed and the cache is emptied, so the next
 * form starts with fresh ones.
 */
public class SWTResourceManager {

    private static HashMap resources = new HashMap();
    private static HashSet users = new HashSet();

    /**
     * Counts the widget as a user of the cached resources until it is disposed.
     */
    public static void registerResourceUser(final Widget widget) {
        if (!users.add(widget)) {
            return;
        }
        widget.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                users.remove(widget);
                if (users.isEmpty()) {
                    dispose();
                }
            }
        });
    }

    /** Disposes every cached resource and empties the cache. */
    private static void dispose() {
        for (Iterator it = resources.values().iterator(); it.hasNext();) {
            Resource r = (Resource) it.next();
            if (!r.isDisposed()) {
                r.dispose();
            }
        }
        resources.clear();
    }

    /**
     * The font of that name, height and style (SWT.NORMAL, SWT.BOLD, SWT.ITALIC).
     * Strikeout and underline are not supported and are ignored.
     */
    public static Font getFont(String name, int size, int style, boolean strikeout, boolean underline) {
        String key = "FONT|" + name + "|" + size + "|" + style;
        Font font = (Font) resources.get(key);
        if (font == null) {
            font = new Font(Display.getDefault(), new FontData(name, size, style));
            resources.put(key, font);
        }
        return font;
    }

    public static Color getColor(int red, int green, int blue) {
        String key = "COLOR|" + red + "," + green + "," + blue;
        Color color = (Color) resources.get(key);
        if (color == null) {
            color = new Color(Display.getDefault(), red, green, blue);
            resources.put(key, color);
        }
        return color;
    }

    /** The cursor of that SWT id (e.g. SWT.CURSOR_IBEAM). */
    public static Cursor getCursor(int type) {
        String key = "CURSOR|" + type;
        Cursor cursor = (Cursor) resources.get(key);
        if (cursor == null) {
            cursor = new Cursor(Display.getDefault(), type);
            resources.put(key, cursor);
        }
        return cursor;
    }
}
