/*
 * An empty FileProvider subclass; all behaviour comes from FileProvider.
 */
package com.ralsatia.caustic;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {}
