// Stand-in for Zendesk's SDK callbacks and their error.
package no

abstract class f_2<T> {
    abstract fun onSuccess(p0: T?)
    abstract fun onError(p0: a_2?)
}

class a_2(val status: Int)
