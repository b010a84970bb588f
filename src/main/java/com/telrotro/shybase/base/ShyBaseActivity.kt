/*
 * Sets up a screen from the subclass's type arguments. onCreate gets the VM from
 * ViewModelProvider, calls B's static inflate(LayoutInflater) and shows B's getRoot() as the
 * content view. It then calls onCreateAfterSuper, onInitView and initObserve in that order, so all
 * three can already use viewModel and binding.
 */
package com.telrotro.shybase.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import java.lang.reflect.ParameterizedType

/** Base screen: [viewModel] of type VM, [binding] of view binding class B as the content view. */
abstract class ShyBaseActivity<VM : ViewModel, B : Any> : ComponentActivity() {
    lateinit var viewModel: VM
    lateinit var binding: B

    @Suppress("UNCHECKED_CAST")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a class that extends ShyBaseActivity directly, with concrete types, has a
        // ParameterizedType here; a subclass of such a class fails this cast.
        val types = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments
        viewModel = ViewModelProvider(this).get(types[0] as Class<VM>)
        val bindingClass = types[1] as Class<B>
        binding = bindingClass.getMethod("inflate", LayoutInflater::class.java).invoke(null, layoutInflater) as B
        setContentView(bindingClass.getMethod("getRoot").invoke(binding) as View)
        onCreateAfterSuper(savedInstanceState)
        onInitView(binding)
        initObserve()
    }

    abstract fun onCreateAfterSuper(savedInstanceState: Bundle?)

    abstract fun onInitView(binding: B)

    abstract fun initObserve()
}
