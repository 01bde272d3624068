/*
 * Recorder.setState calls this after each change, passing the recorder and the new state.
 */
package cn.milalia.recorder;

/** 录制器状态改变事件监听器 */
public interface OnRecorderStateListener {

	void onStateChange(Recorder recorder, int state);
}
