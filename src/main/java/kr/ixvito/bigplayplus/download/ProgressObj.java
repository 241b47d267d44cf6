/*
 * Plain mutable holder for one file's download progress value, size counter, vf_idx and pause
 * flag.
 */
package kr.ixvito.bigplayplus.download;

public class ProgressObj {
    public int set_progress = 0;
    public long temp_dl_size = 0;
    public String vf_idx = "";
    public boolean pauseState = false;

}
