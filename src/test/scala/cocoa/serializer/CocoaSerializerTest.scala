/*
 * Tests the serializer from CocoaSerializer over in-memory Crail streams. Each test writes through
 * out into a byte buffer, closes it so buffered bytes reach the buffer, then reads them back
 * through in. JUnit builds a new instance for each test, so no buffer is shared between tests. The
 * tests check that a Java and a Kryo default serializer yield the same instance, that byte arrays,
 * vectors and strings round-trip, that a broadcast round-trips, and that an unrecognised header
 * reads as null.
 */
package cocoa.serializer

import java.io.{ByteArrayInputStream, ByteArrayOutputStream, DataInputStream}
import breeze.linalg.DenseVector
import com.ibm.crail.{CrailBufferedInputStream, CrailBufferedOutputStream}
import org.apache.spark.SparkConf
import org.apache.spark.serializer.{JavaSerializer, KryoSerializer}
import org.junit.Assert._
import org.junit.Test

class CocoaSerializerTest {

  val ser = new CocoaSerializer().newCrailSerializer(new JavaSerializer(new SparkConf()))
  val bytes = new ByteArrayOutputStream()
  val out = ser.serializeCrailStream(new CrailBufferedOutputStream(bytes))
  /**
   * This is a def, so each call opens a new stream at the start of the bytes written so far. Call
   * it only after out.close(), and keep one reader when reading several records.
   */
  def in = ser.deserializeCrailStream(new CrailBufferedInputStream(new ByteArrayInputStream(bytes.toByteArray)))

  @Test def oneSharedInstance(): Unit = {
    assertSame(ser, new CocoaSerializer().newCrailSerializer(new KryoSerializer(new SparkConf())))
  }

  @Test def recordsRoundTrip(): Unit = {
    val arr = Array.tabulate[Byte](16)(_.toByte)
    // Offset 1, stride 1 and length 2 view the elements 1.0 and 2.5.
    val vec = new DenseVector(Array(0.0, 1.0, 2.5), 1, 1, 2)
    // Offset 1 and stride 2 pick data(1) and data(3), so this vector must read back as the compact
    // DenseVector(2.0, 4.0).
    val strided = new DenseVector(Array(1.0, 2.0, 3.0, 4.0), 1, 2, 2)
    out.writeKey(arr).writeValue(vec).writeAll(Iterator("text", strided, DenseVector(1, 2)))
    out.close()
    val raw = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray))
    // Checks that the stream starts with the big-endian ints 1, 2 and 16, which fixes the start of
    // the wire format.
    assertEquals(Seq(1, 2, 16), Seq.fill(3)(raw.readInt()))
    val reader = in
    assertArrayEquals(arr, reader.readKey[Array[Byte]]())
    assertEquals(vec, reader.readValue[DenseVector[Double]]())
    assertEquals("text", reader.readObject[String]())
    assertEquals(DenseVector(2.0, 4.0), reader.readObject[DenseVector[Double]]())
    assertEquals(DenseVector(1, 2), reader.readObject[DenseVector[Int]]())
    assertEquals(0, reader.available())
  }

  @Test def broadcast(): Unit = {
    out.writeBroadcast(DenseVector(3.0, -1.0))
    out.close()
    assertEquals(DenseVector(3.0, -1.0), in.readBroadcast())
  }

  @Test def unknownTypeReadsNull(): Unit = {
    // Writes the ints 1 and 9 directly, bypassing the serializer; reading them must give null
    // rather than throw.
    bytes.write(Array[Byte](0, 0, 0, 1, 0, 0, 0, 9))
    assertNull(in.readObject[AnyRef]())
  }
}
