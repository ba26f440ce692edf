/*
 * Concrete database helper; all behavior comes from GscDbHelperBase.
 */
package com.meltetix.data;

import android.content.Context;

public class GscDbHelper extends GscDbHelperBase {

    public GscDbHelper(Context context) {
        super(context);
    }
}
