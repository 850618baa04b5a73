/*
 * Copies an AssetFileDescriptor's descriptor, start offset and length into public fields that the
 * engine reads.
 */
package se.valranor.jni;

import android.content.res.AssetFileDescriptor;

import java.io.FileDescriptor;

/**
 * Where an asset's bytes lie: the file descriptor of the package holding it, the asset's offset in
 * that file and its size. The native engine reads the asset through these.
 */
public class ResourceFile {
  /**
   * The descriptor of the whole package file, so a read must seek to offset and stop after size
   * bytes.
   */
  public FileDescriptor fd;
  public long offset;
  public long size;

  /** Kept so the descriptor is not closed while the engine reads through fd. */
  private AssetFileDescriptor descriptor;

  public ResourceFile(AssetFileDescriptor descriptor) {
    this.descriptor = descriptor;
    fd = descriptor.getFileDescriptor();
    offset = descriptor.getStartOffset();
    size = descriptor.getLength();
  }
}
