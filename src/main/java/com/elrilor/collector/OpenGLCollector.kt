/*
 * Brings up a throwaway offscreen OpenGL ES 2.0 context and records what the driver reports about
 * itself as a flat list of FieldResult entries. collect() follows a fixed EGL order: get the
 * default display, initialize it, choose an RGBA8888 ES2 pbuffer config, create a 1x1 pbuffer and
 * an ES2 context, and make them current. It then reads GLES20 strings and integer limits, unbinds,
 * and releases everything. The GL reads work only after eglMakeCurrent, so that order must be
 * kept. A setup failure adds one UNAVAILABLE entry and returns early, and an exception appends one
 * ERROR entry after whatever was already gathered.
 */
package com.elrilor.collector

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import com.elrilor.model.FieldResult
import com.elrilor.model.FieldStatus

class OpenGLCollector {

    /**
     * Holds no state between calls, so each call builds and tears down its own display, surface
     * and context, and entries appear in the order they are gathered.
     */
    fun collect(): List<FieldResult> {
        val results = mutableListOf<FieldResult>()

        try {
            val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            // With no display there is nothing to initialize or clean up, so the list holds only
            // the single 'opengl' UNAVAILABLE entry.
            if (display == EGL14.EGL_NO_DISPLAY) {
                results.add(FieldResult("opengl", null, FieldStatus.UNAVAILABLE, "EGL14.eglGetDisplay()", "No EGL display"))
                return results
            }

            // eglInitialize writes the major version at offset 0 and the minor version at offset 1
            // of this same array.
            val version = IntArray(2)
            EGL14.eglInitialize(display, version, 0, version, 1)
            results.add(FieldResult("egl_major_version", version[0], FieldStatus.OK, "EGL14.eglInitialize()"))
            results.add(FieldResult("egl_minor_version", version[1], FieldStatus.OK, "EGL14.eglInitialize()"))

            // Choose config
            val configAttribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            )
            // Only one config is asked for (array of size 1, config size 1), and numConfigs
            // reports how many matched, so 0 means none did.
            val configs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)

            // The display was already initialized, so it is terminated before returning, and the
            // two EGL version entries stay in the list.
            if (numConfigs[0] == 0 || configs[0] == null) {
                results.add(FieldResult("opengl_config", null, FieldStatus.UNAVAILABLE, "EGL14.eglChooseConfig()", "No matching EGL config"))
                EGL14.eglTerminate(display)
                return results
            }

            // Create pbuffer surface
            val surfaceAttribs = intArrayOf(
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE
            )
            // A 1x1 pbuffer is enough because nothing is drawn; it exists only so that a context
            // can be made current.
            val surface = EGL14.eglCreatePbufferSurface(display, configs[0], surfaceAttribs, 0)

            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            )
            // Client version 2 asks for an ES 2.0 context, matching the ES2 renderable bit in the
            // config, and EGL_NO_CONTEXT means it shares with no other context.
            val context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0)

            // GLES20 calls act on the calling thread's current context, so every query below
            // depends on this call binding the context.
            EGL14.eglMakeCurrent(display, surface, surface, context)

            // Query OpenGL ES renderer info
            val vendor = GLES20.glGetString(GLES20.GL_VENDOR)
            val renderer = GLES20.glGetString(GLES20.GL_RENDERER)
            val glVersion = GLES20.glGetString(GLES20.GL_VERSION)
            val shadingLangVersion = GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)
            val extensions = GLES20.glGetString(GLES20.GL_EXTENSIONS)

            // glGetString returns null when a string can't be read, so each entry is OK only when
            // a value came back, and UNAVAILABLE with a null value otherwise.
            results.add(FieldResult("gl_vendor", vendor, if (vendor != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, "GLES20.GL_VENDOR"))
            results.add(FieldResult("gl_renderer", renderer, if (renderer != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, "GLES20.GL_RENDERER"))
            results.add(FieldResult("gl_version", glVersion, if (glVersion != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, "GLES20.GL_VERSION"))
            results.add(FieldResult("gl_shading_language_version", shadingLangVersion, if (shadingLangVersion != null) FieldStatus.OK else FieldStatus.UNAVAILABLE, "GLES20.GL_SHADING_LANGUAGE_VERSION"))

            // Splitting on single spaces yields empty pieces for doubled or trailing spaces, and
            // the filter drops them. For example 'GL_A  GL_B ' splits into four pieces and keeps
            // two, giving a count of 2. A null string adds neither entry.
            if (extensions != null) {
                val extList = extensions.split(" ").filter { it.isNotBlank() }
                results.add(FieldResult("gl_extensions", extList, FieldStatus.OK, "GLES20.GL_EXTENSIONS"))
                results.add(FieldResult("gl_extension_count", extList.size, FieldStatus.OK, "GLES20.GL_EXTENSIONS.split.size"))
            }

            // Max texture size
            val maxTextureSize = IntArray(1)
            // glGetIntegerv writes from offset 0, and the entry is marked OK whatever value comes
            // back.
            GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0)
            results.add(FieldResult("gl_max_texture_size", maxTextureSize[0], FieldStatus.OK, "GLES20.GL_MAX_TEXTURE_SIZE"))

            // Max viewport dims
            val maxViewport = IntArray(2)
            // This query fills two integers, width then height, which is why the array has length
            // 2.
            GLES20.glGetIntegerv(GLES20.GL_MAX_VIEWPORT_DIMS, maxViewport, 0)
            results.add(FieldResult("gl_max_viewport_width", maxViewport[0], FieldStatus.OK, "GLES20.GL_MAX_VIEWPORT_DIMS[0]"))
            results.add(FieldResult("gl_max_viewport_height", maxViewport[1], FieldStatus.OK, "GLES20.GL_MAX_VIEWPORT_DIMS[1]"))

            // Cleanup
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            // The context is unbound before it is destroyed, then the surface is destroyed and the
            // display terminated. An exception thrown earlier in the try jumps straight to the
            // catch, so none of these steps run.
            EGL14.eglDestroyContext(display, context)
            EGL14.eglDestroySurface(display, surface)
            EGL14.eglTerminate(display)

        } catch (e: Exception) {
            // A null exception message becomes an empty notes string.
            results.add(FieldResult("opengl", null, FieldStatus.ERROR, "EGL14/GLES20", e.message ?: ""))
        }

        return results
    }
}
