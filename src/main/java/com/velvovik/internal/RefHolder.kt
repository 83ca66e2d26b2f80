/*
 * Holds a weak reference that can be swapped or set to null.
 */
package com.velvovik.internal

import java.lang.ref.WeakReference

class RefHolder<T>(var ref: WeakReference<T>?)
