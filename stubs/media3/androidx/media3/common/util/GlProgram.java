/* Stand-in for androidx.media3 (served by no registry here): only what tv.veldedor calls. */
package androidx.media3.common.util;

/** Types only: nothing renders on this host. */
public final class GlProgram {
  public GlProgram(String vertexShaderGlsl, String fragmentShaderGlsl) throws GlUtil.GlException {}
  public void use() throws GlUtil.GlException {}
  public void setBufferAttribute(String name, float[] values, int size) {}
  public void setSamplerTexIdUniform(String name, int texId, int texUnitIndex) {}
  public void setFloatUniform(String name, float value) {}
  public void bindAttributesAndUniforms() throws GlUtil.GlException {}
  public void delete() throws GlUtil.GlException {}
}
