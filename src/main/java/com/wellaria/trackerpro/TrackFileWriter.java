/*
 * Writes a text file shaped as a fixed header, a growing body and a fixed footer, so the file
 * stays complete after every write. The constructor writes the header and footer once. Each new
 * chunk then overwrites the old footer, and the footer is written again after it. writeChunk and
 * close share one lock around the file handle.
 */
package com.wellaria.trackerpro;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrackFileWriter implements Closeable {
  private static final Logger log = LoggerFactory.getLogger(TrackFileWriter.class);
  
  private final Object mutex = new Object();
  private RandomAccessFile fd;
  private Charset charset;
  private byte[] header;
  private byte[] footer;
  private String path;
  private String prevChunk = "";
  
  TrackFileWriter(File file, String header, String footer, Charset charset) throws IOException {
    this.charset = charset;
    this.header = header.getBytes(charset);
    this.footer = footer.getBytes(charset);
    
    this.path = file.getAbsolutePath();
    this.fd = new RandomAccessFile(file, "rw");

    // If the first writes fail, the handle is closed before rethrowing so it is not leaked.
    try {
      this.fd.write(this.header);
      this.fd.write(this.footer);
    } catch (IOException e) {
      this.fd.close();
      throw e;
    }
    TrackerUtils.touchFile(this.path);
  }
  
  void writeChunk(String chunk) throws IOException {
    synchronized(mutex) {
      // A chunk equal to the previous one is skipped, so repeats don't grow the file.
      if(!prevChunk.equals(chunk)) {
        // Overwrite the current footer with the chunk, then write the footer again after it
        log.debug("writeChunk(): seeking to " + Math.max(0, this.fd.length() - this.footer.length));
        // With a 120-byte file and a 20-byte footer, the seek lands at 100. Math.max keeps a file
        // shorter than the footer from seeking to a negative offset.
        this.fd.seek(Math.max(0, this.fd.length() - this.footer.length));
        byte[] bytes = chunk.getBytes(charset);
        this.fd.write(bytes);
        this.fd.write(this.footer);
        TrackerUtils.touchFile(this.path);
        prevChunk = chunk;
      }
    }
  }
  
  @Override
  public void close() throws IOException {
    synchronized(mutex) {
      this.fd.close();
      TrackerUtils.touchFile(this.path);
    }
  }
}
