/*
 * Trims and joins clips into one MP4 without re-encoding, the way com.welvitix.app.Cut copies one
 * range: compressed samples go from a MediaExtractor per clip straight to one MediaMuxer. The first
 * clip's first video and first audio track are the output's tracks; each clip adds its samples
 * from the key frame at or before startMs to endMs (endMs 0 = to the clip's end), shifted so the
 * clips follow one another.
 */
package com.welvitix.studio;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class VideoEdit {
  private VideoEdit(){}

  /** One clip: a file path and its range in milliseconds; endMs 0 means the clip's end. */
  public static final class Clip {
    final String path; final long startMs, endMs;
    public Clip(String path,long startMs,long endMs){ this.path=path; this.startMs=startMs; this.endMs=endMs; }
  }

  /** Outcome of a merge: durationMs is the length written, width×height the first clip's video. */
  public static final class Result {
    public boolean ok; public long durationMs; public int width, height; public String message="";
  }

  public static Result merge(List<Clip> clips,String outPath){
    Result r=new Result();
    List<MediaExtractor> opened=new ArrayList<MediaExtractor>();
    MediaMuxer mux=null;
    try{
      ByteBuffer buf=ByteBuffer.allocateDirect(1024*1024); MediaCodec.BufferInfo info=new MediaCodec.BufferInfo();
      int vOut=-1, aOut=-1; long offsetUs=0;
      for(Clip c:clips){
        MediaExtractor ex=new MediaExtractor(); opened.add(ex); ex.setDataSource(c.path);
        int vIn=-1, aIn=-1; MediaFormat vf=null, af=null;
        for(int i=0;i<ex.getTrackCount();i++){
          MediaFormat f=ex.getTrackFormat(i); String mime=f.getString(MediaFormat.KEY_MIME);
          if(mime==null) continue;
          if(mime.startsWith("video/")&&vIn<0){ vIn=i; vf=f; ex.selectTrack(i); }
          else if(mime.startsWith("audio/")&&aIn<0){ aIn=i; af=f; ex.selectTrack(i); }
        }
        if(vIn<0){ r.message="الملف مش فيه فيديو: "+c.path.substring(c.path.lastIndexOf('/')+1); return r; }
        // The first clip sets the output's tracks; the muxer accepts tracks only before it starts.
        if(mux==null){
          mux=new MediaMuxer(outPath,MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
          vOut=mux.addTrack(vf); if(af!=null) aOut=mux.addTrack(af);
          r.width=vf.getInteger(MediaFormat.KEY_WIDTH); r.height=vf.getInteger(MediaFormat.KEY_HEIGHT);
          mux.start();
        }
        long startUs=c.startMs*1000, endUs=c.endMs>0?c.endMs*1000:Long.MAX_VALUE, lastUs=startUs;
        ex.seekTo(startUs,MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        // The clip starts at that sync sample, so it opens on a key frame.
        startUs=Math.min(startUs,Math.max(ex.getSampleTime(),0));
        while(true){
          int size=ex.readSampleData(buf,0); if(size<0) break;
          long pts=ex.getSampleTime(); if(pts>endUs) break;
          int tr=ex.getSampleTrackIndex(), out=tr==vIn?vOut:tr==aIn?aOut:-1;
          if(pts>=startUs&&out>=0){
            int flags=(ex.getSampleFlags()&MediaExtractor.SAMPLE_FLAG_SYNC)!=0?MediaCodec.BUFFER_FLAG_KEY_FRAME:0;
            info.set(0,size,offsetUs+pts-startUs,flags); mux.writeSampleData(out,buf,info); lastUs=Math.max(lastUs,pts);
          }
          ex.advance();
        }
        // The clip ends at endMs, or at its video's own length when that is known and shorter.
        long clipEndUs=vf.containsKey(MediaFormat.KEY_DURATION)?Math.min(endUs,vf.getLong(MediaFormat.KEY_DURATION)):lastUs;
        offsetUs+=Math.max(clipEndUs-startUs,0);
      }
      mux.stop();
      r.durationMs=offsetUs/1000; r.ok=true;
    }catch(Throwable e){
      r.ok=false; r.message=e.getMessage()!=null?e.getMessage():e.getClass().getSimpleName();
    }finally{
      try{ if(mux!=null) mux.release(); }catch(Throwable e2){}
      for(MediaExtractor ex:opened){ try{ ex.release(); }catch(Throwable e2){} }
    }
    return r;
  }
}
