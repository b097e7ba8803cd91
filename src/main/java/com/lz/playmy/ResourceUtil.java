package com.lz.playmy;

import android.content.Context;

/**
 * Looks up the app's resources by name, so code can reach them without R.
 */
class ResourceUtil {
    static int getId(Context context, String type, String name) {
        // getIdentifier returns 0 when no resource of that type and name exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }
}
