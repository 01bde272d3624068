/*
 * Receives a readable reason when GLES below 2 rules out recording.
 */
package cn.milalia.recorder.gl;

/** 不支持录制时的原因回调 */
public interface NotSupportReason {

	void onNotSupport(String desc);
}
