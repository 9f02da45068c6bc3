// Stand-in for Crail's client buffered streams, which no registry serves: java.io data streams
// over any stream (a local file stands in for a Crail file), big-endian.
package com.ibm.crail

import java.io._

class CrailBufferedOutputStream(out: OutputStream) extends DataOutputStream(new BufferedOutputStream(out)) {

  def writeDouble(values: Array[Double], off: Int, len: Int): Unit = {
    for (i <- off until off + len) writeDouble(values(i))
  }
}

class CrailBufferedInputStream(in: InputStream) extends DataInputStream(in) {

  def readDouble(values: Array[Double], off: Int, len: Int): Unit = {
    for (i <- off until off + len) values(i) = readDouble()
  }
}
