/*
 * Rebuilds each video frame from one field of interlaced content as a Media3 GL effect.
 * FieldProgram records the input height in configure and passes it to the shader. Each drawFrame
 * draws a full-screen quad, and every output row is interpolated from the two nearest rows of the
 * kept parity, so the other field's rows are discarded. The bottomField flag decides which parity
 * is kept, and release frees the GL program before the base resources.
 */
package tv.veldedor;

import android.content.Context;
import android.opengl.GLES20;

import androidx.media3.common.VideoFrameProcessingException;
import androidx.media3.common.util.GlProgram;
import androidx.media3.common.util.GlUtil;
import androidx.media3.common.util.Size;
import androidx.media3.effect.BaseGlShaderProgram;
import androidx.media3.effect.GlEffect;
import androidx.media3.effect.GlShaderProgram;

final class DeinterlaceEffect implements GlEffect {
    private final boolean bottomField;

    DeinterlaceEffect(boolean bottomField) {
        this.bottomField = bottomField;
    }

    @Override
    public GlShaderProgram toGlShaderProgram(Context context, boolean useHdr) throws VideoFrameProcessingException {
        try {
            return new FieldProgram(useHdr, bottomField);
        } catch (GlUtil.GlException error) {
            throw new VideoFrameProcessingException(error);
        }
    }

    private static final class FieldProgram extends BaseGlShaderProgram {
        private final GlProgram program;
        /**
         * Holds 1 for the bottom field and 0 otherwise; it is sent to the shader as uTopParity.
         */
        private final float parity;
        private int height;

        FieldProgram(boolean useHdr, boolean bottomField) throws GlUtil.GlException {
            // Passes the HDR flag to the base class and gives it a texture pool of one output
            // texture.
            super(useHdr, 1);
            parity = bottomField ? 1f : 0f;
            program = new GlProgram(VERTEX, FRAGMENT);
        }

        @Override
        public Size configure(int inputWidth, int inputHeight) {
            // The output size equals the input size; the height is kept because the shader needs
            // the row count to locate rows.
            height = inputHeight;
            return new Size(inputWidth, inputHeight);
        }

        @Override
        public void drawFrame(int texture, long presentationTimeUs) throws VideoFrameProcessingException {
            try {
                program.use();
                // Draws a full-screen quad; the vertex shader maps clip coordinates -1..1 to
                // texture coordinates 0..1.
                program.setBufferAttribute("aPosition", GlUtil.getNormalizedCoordinateBounds(), GlUtil.HOMOGENEOUS_COORDINATE_VECTOR_SIZE);
                program.setSamplerTexIdUniform("uImage", texture, 0);
                program.setFloatUniform("uHeight", height);
                // With a single row the parity is forced to 0, so the shader evaluates parity to 0
                // and samples that one row.
                program.setFloatUniform("uTopParity", height > 1 ? parity : 0f);
                program.bindAttributesAndUniforms();
                GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
                GlUtil.checkGlError();
            } catch (GlUtil.GlException error) {
                throw new VideoFrameProcessingException(error, presentationTimeUs);
            }
        }

        @Override
        public void release() throws VideoFrameProcessingException {
            try { program.delete(); }
            catch (GlUtil.GlException error) { throw new VideoFrameProcessingException(error); }
            finally { super.release(); }
        }

        /**
         * For height 6 and uTopParity 0: parity is 1 and last is 5. Row 2 blends rows 1 and 3 half
         * and half, while row 3 has blend 0 and is copied. Row 0 gets lower -1, which clamps to 1,
         * so it also reads row 1.
         */
        private static final String FRAGMENT = """
            precision highp float;
            uniform sampler2D uImage;
            uniform float uHeight;
            uniform float uTopParity;
            varying vec2 vTex;
            void main(){
             float parity=mod(uHeight-1.0-uTopParity,2.0);
             float line=clamp(floor(vTex.y*uHeight),0.0,uHeight-1.0);
             float last=parity+2.0*floor((uHeight-1.0-parity)*0.5);
             float lower=parity+2.0*floor((line-parity)*0.5);
             float upper=clamp(lower+2.0,parity,last);
             float blend=(line-lower)*0.5;
             lower=clamp(lower,parity,last);
             vec4 first=texture2D(uImage,vec2(vTex.x,(lower+0.5)/uHeight));
             vec4 second=texture2D(uImage,vec2(vTex.x,(upper+0.5)/uHeight));
             gl_FragColor=mix(first,second,blend);
            }
            """;
        private static final String VERTEX = """
            attribute vec4 aPosition;
            varying vec2 vTex;
            void main(){
             gl_Position=aPosition;
             vTex=aPosition.xy*0.5+0.5;
            }
            """;
    }
}
