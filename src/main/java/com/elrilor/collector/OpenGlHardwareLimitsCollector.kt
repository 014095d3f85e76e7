/*
 * Reads the GPU's numeric hardware limits through a throwaway offscreen OpenGL ES context and
 * returns them as nested, insertion-ordered maps. collect() repeats the EGL bring-up order
 * (default display, RGBA8888 ES2 pbuffer config, 1x1 pbuffer, ES2 context, make current). It then
 * fills one 'opengl_hardware_limits_matrix' map with ES 2.0 integer limits, aliased line and point
 * ranges, an optional ES 3.0 block and shader precision formats, and finally releases the EGL
 * objects. Two local helpers, queryInt and checkPrecision, write into scratch arrays that are
 * reused by every query. A setup failure sets an 'error' code, and any throwable sets
 * 'opengl_limits_error'.
 */
package com.elrilor.collector

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.GLES20
import android.opengl.GLES30

class OpenGlHardwareLimitsCollector {

    /**
     * Both map levels are LinkedHashMaps, so keys come out in the order they are written. The top
     * level gets the matrix, an 'error' code, or an error message, or both the matrix and a
     * message if a cleanup call throws.
     */
    fun collect(): Map<String, Any?> {
        val result = LinkedHashMap<String, Any?>()

        try {
            // Step 1 — Establish an offscreen EGL / OpenGL ES 2.0 context on a 1x1 pbuffer surface
            val eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                result["error"] = "NO_EGL_DISPLAY"
                return result
            }

            val version = IntArray(2)
            // The version values are never stored, but the display must be initialized before
            // eglChooseConfig can use it.
            EGL14.eglInitialize(eglDisplay, version, 0, version, 1)

            val configAttribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
            )
            val eglConfigs = arrayOfNulls<EGLConfig>(1)
            val numConfigs = IntArray(1)
            EGL14.eglChooseConfig(eglDisplay, configAttribs, 0, eglConfigs, 0, 1, numConfigs, 0)

            // The display was initialized above, so it is terminated before the early return.
            if (numConfigs[0] == 0 || eglConfigs[0] == null) {
                EGL14.eglTerminate(eglDisplay)
                result["error"] = "NO_MATCHING_EGL_CONFIG"
                return result
            }

            // Create a 1x1 pbuffer surface
            val pbufferAttribs = intArrayOf(
                EGL14.EGL_WIDTH, 1,
                EGL14.EGL_HEIGHT, 1,
                EGL14.EGL_NONE
            )
            val eglSurface = EGL14.eglCreatePbufferSurface(eglDisplay, eglConfigs[0], pbufferAttribs, 0)

            val contextAttribs = intArrayOf(
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
            )
            // An ES 2.0 context is requested, and the ES 3.0 queries further down succeed only if
            // the context that comes back supports them.
            val eglContext = EGL14.eglCreateContext(eglDisplay, eglConfigs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0)

            // Step 2 — Make context current to active OpenGL workspace
            EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)

            // queryInt reuses this buffer and reads only index 0, so a query that writes nothing
            // returns whatever the previous query left there.
            val intBuf = IntArray(2)

            // Helper function to query a single GL integer
            fun queryInt(pname: Int): Int {
                GLES20.glGetIntegerv(pname, intBuf, 0)
                return intBuf[0]
            }

            // Step 3 — Hardware limits (using GLES20.glGetIntegerv queries)
            val limits = LinkedHashMap<String, Any>()
            // Each ES 2.0 limit is stored as the raw integer with no error check, in this fixed
            // key order.
            limits["max_texture_size"] = queryInt(GLES20.GL_MAX_TEXTURE_SIZE)
            limits["max_cube_map_texture_size"] = queryInt(GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE)
            limits["max_renderbuffer_size"] = queryInt(GLES20.GL_MAX_RENDERBUFFER_SIZE)
            limits["max_vertex_attribs"] = queryInt(GLES20.GL_MAX_VERTEX_ATTRIBS)
            limits["max_vertex_uniform_vectors"] = queryInt(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS)
            limits["max_varying_vectors"] = queryInt(GLES20.GL_MAX_VARYING_VECTORS)
            limits["max_combined_texture_image_units"] = queryInt(GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS)
            limits["max_vertex_texture_image_units"] = queryInt(GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS)
            limits["max_texture_image_units"] = queryInt(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS)
            limits["max_fragment_uniform_vectors"] = queryInt(GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS)

            // Aliased line and point bounds
            val floatBuf = FloatArray(2)
            // Both range queries write min then max into the same two-float buffer, so the values
            // are copied into a list at once because the next query overwrites them.
            GLES20.glGetFloatv(GLES20.GL_ALIASED_LINE_WIDTH_RANGE, floatBuf, 0)
            limits["aliased_line_width_range"] = listOf(floatBuf[0], floatBuf[1])

            GLES20.glGetFloatv(GLES20.GL_ALIASED_POINT_SIZE_RANGE, floatBuf, 0)
            limits["aliased_point_size_range"] = listOf(floatBuf[0], floatBuf[1])

            // GLES 3.0 specific values
            try {
                // These results go into a separate map that is attached only after the error check
                // passes, so a partial ES 3.0 block is never stored.
                val es3Limits = LinkedHashMap<String, Any>()
                GLES20.glGetError() // clears an error left by the ES 2.0 queries above
                // On a context without ES 3.0, each of these queries sets an error and queryInt
                // returns the stale intBuf[0]. That stale value is the
                // max_fragment_uniform_vectors result, so all seven entries would repeat it if the
                // check below did not reject them.
                es3Limits["max_3d_texture_size"] = queryInt(GLES30.GL_MAX_3D_TEXTURE_SIZE)
                es3Limits["max_array_texture_layers"] = queryInt(GLES30.GL_MAX_ARRAY_TEXTURE_LAYERS)
                es3Limits["max_color_attachments"] = queryInt(GLES30.GL_MAX_COLOR_ATTACHMENTS)
                es3Limits["max_draw_buffers"] = queryInt(GLES30.GL_MAX_DRAW_BUFFERS)
                es3Limits["max_uniform_block_size"] = queryInt(GLES30.GL_MAX_UNIFORM_BLOCK_SIZE)
                es3Limits["max_uniform_buffer_bindings"] = queryInt(GLES30.GL_MAX_UNIFORM_BUFFER_BINDINGS)
                es3Limits["max_element_index"] = queryInt(GLES30.GL_MAX_ELEMENT_INDEX)
                // An ES 2.0 context only flags these enums as invalid and leaves intBuf as it was.
                if (GLES20.glGetError() != GLES20.GL_NO_ERROR) throw IllegalStateException("GLES 3.0 limits unsupported")
                limits["gles3_hardware_limits"] = es3Limits
            } catch (e: Throwable) {
                // ES 3.0 limits are skipped if the query fails
            }

            // High, Medium, Low shader precision queries
            val precisionMap = LinkedHashMap<String, Any>()
            // glGetShaderPrecisionFormat writes the range as log2 of the smallest and largest
            // magnitudes into rangeBuf, and the precision as log2 into precisionBuf.
            val rangeBuf = IntArray(2)
            val precisionBuf = IntArray(1)

            // Each call copies the three values into a new map under its label, so reusing the
            // buffers for the next call does not change earlier entries.
            fun checkPrecision(shaderType: Int, precisionType: Int, label: String) {
                GLES20.glGetShaderPrecisionFormat(shaderType, precisionType, rangeBuf, 0, precisionBuf, 0)
                precisionMap[label] = mapOf(
                    "range_min" to rangeBuf[0],
                    "range_max" to rangeBuf[1],
                    "precision" to precisionBuf[0]
                )
            }

            // Vertex Shader
            checkPrecision(GLES20.GL_VERTEX_SHADER, GLES20.GL_HIGH_FLOAT, "vertex_high_float")
            checkPrecision(GLES20.GL_VERTEX_SHADER, GLES20.GL_MEDIUM_FLOAT, "vertex_medium_float")
            checkPrecision(GLES20.GL_VERTEX_SHADER, GLES20.GL_LOW_FLOAT, "vertex_low_float")

            // Fragment Shader
            checkPrecision(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_HIGH_FLOAT, "fragment_high_float")
            checkPrecision(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_MEDIUM_FLOAT, "fragment_medium_float")
            checkPrecision(GLES20.GL_FRAGMENT_SHADER, GLES20.GL_LOW_FLOAT, "fragment_low_float")

            // The matrix is stored in the result before cleanup, so it is still returned if a
            // cleanup call throws and adds 'opengl_limits_error'.
            limits["shader_precision_formats"] = precisionMap
            result["opengl_hardware_limits_matrix"] = limits

            // Step 4 — Clean-up: deactivate Context, Destroy context, destroy surface, terminate display instance
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            // The context is unbound before it is destroyed, then the surface is destroyed and the
            // display terminated.
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglDestroySurface(eglDisplay, eglSurface)
            EGL14.eglTerminate(eglDisplay)

        } catch (e: Throwable) {
            // A null message is replaced by a fixed fallback text.
            result["opengl_limits_error"] = e.message ?: "Failed to query OpenGL limits"
        }

        return result
    }
}
