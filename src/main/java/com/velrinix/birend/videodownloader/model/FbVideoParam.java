/*
 * Holds player settings as booleans, numbers and one reason string, plus a list of VideoData
 * entries. Each VideoData carries a video id, player type, rotation and projection. It also has SD
 * and HD source links in plain, no-ratelimit and spherical forms with their tags, a subtitles link
 * and HDS/HLS flags.
 */
package com.velrinix.birend.videodownloader.model;

import java.util.List;

public class FbVideoParam {
    public boolean hide_controls_when_finished_in_fullscreen;
    public boolean inline_player;
    public boolean start_muted;
    public boolean persistent_volume;
    public boolean disable_native_controls;
    public boolean preload;
    public boolean default_hd;
    public boolean auto_hd;
    public String autoplay_reason;
    public double buffer_length;
    public List<VideoData> video_data;
    public boolean show_captions_default;
    public double pixel_ratio;

    /**
     * Declared as an inner, non-static class, so each instance belongs to an enclosing
     * FbVideoParam.
     */
    public class VideoData{
        public String video_id;
        public String player_type;
        public int rotation;
        public String projection;
        public String sd_src_no_ratelimit;
        public String hd_src_no_ratelimit;
        public String sd_src;
        public String hd_src;
        public String sd_tag;
        public String hd_tag;
        public String spherical_sd_src;
        public String spherical_sd_tag;
        public String spherical_hd_src;
        public String spherical_hd_tag;
        public String subtitles_src;
        public boolean is_hds;
        public boolean is_hls;
    }
}
