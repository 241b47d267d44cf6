/*
 * Marks the app's Glide module so Glide's annotation processor generates the app-wide GlideApp
 * API.
 */
package kr.ixvito.bigplayplus;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class BigPlayGlideModule extends AppGlideModule {
}
