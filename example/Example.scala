// Does the host's part: writes records through CocoaSerializer onto a Crail stream over a file, and reads them back.
import java.io.{FileInputStream, FileOutputStream}
import scala.util.Try
import breeze.linalg.DenseVector
import cocoa.serializer.CocoaSerializer
import com.ibm.crail.{CrailBufferedInputStream, CrailBufferedOutputStream}
import org.apache.spark.SparkConf
import org.apache.spark.serializer.JavaSerializer

/**
 * Command-line driver: "write FILE RECORD..." needs at least one record, and "read FILE" prints
 * what such a write produced.
 */
object Example {

  def main(args: Array[String]): Unit = {
    val ser = new CocoaSerializer().newCrailSerializer(new JavaSerializer(new SparkConf()))
    // Byte-array values came from non-numeric records, so they are turned back into UTF-8 text for
    // printing; anything else prints as it is.
    def show(value: Any): Any = value match {
      case bytes: Array[Byte] => new String(bytes, "UTF-8")
      case other => other
    }
    args match {
      case Array("write", file, records @ _*) if records.nonEmpty =>
        // A record becomes a DenseVector when every comma-separated part parses as a double, e.g.
        // "1,2.5" gives DenseVector(1.0, 2.5); otherwise it is kept as its UTF-8 bytes, e.g.
        // "abc".
        val values = records.map(r => Try(DenseVector(r.split(",").map(_.toDouble))).getOrElse(r.getBytes("UTF-8")))
        val out = ser.serializeCrailStream(new CrailBufferedOutputStream(new FileOutputStream(file)))
        // The first record is written again as the broadcast, ahead of all pairs; the nonEmpty
        // guard keeps head from failing.
        out.writeBroadcast(values.head)
        // Keys are record indices, starting at 0.
        for ((value, i) <- values.zipWithIndex) out.writeKey(i).writeValue(value)
        out.close()
      case Array("read", file) =>
        val in = ser.deserializeCrailStream(new CrailBufferedInputStream(new FileInputStream(file)))
        println(show(in.readBroadcast()))
        // Reading follows the write order: the broadcast first, then key/value pairs until
        // available() reports no bytes left.
        while (in.available() > 0) println(in.readKey[Any]() + " -> " + show(in.readValue[Any]()))
        in.close()
      case _ =>
        println("usage: Example write FILE RECORD... | read FILE")
    }
  }
}
