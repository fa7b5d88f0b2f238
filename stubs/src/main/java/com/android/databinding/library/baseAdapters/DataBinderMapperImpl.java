/*
 * Stand-in for the mapper of Data Binding's "adapters" library (com.android.databinding:adapters,
 * not served in the version the app's mapper names). That library has no layouts, so its mapper
 * binds none.
 */
package com.android.databinding.library.baseAdapters;

import android.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
}
