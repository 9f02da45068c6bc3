/*
 * Plugs a custom record format into Spark's Crail shuffle serializer. One shared serializer
 * instance opens a writing stream and a reading stream on Crail buffered streams. Each record
 * starts with an int mode. Custom records then carry a type tag, an element count and raw bytes or
 * doubles, while any other value goes to the default serializer right after the mode. Reader and
 * writer agree on the format only through these matching constants and the order of fields.
 */
package cocoa.serializer

import com.ibm.crail.{CrailBufferedInputStream, CrailBufferedOutputStream}
import org.apache.spark.serializer._

import scala.reflect.ClassTag
import breeze.linalg._

class CocoaSerializer extends CrailSparkSerializer {

  final override def newCrailSerializer(defaultSerializer: Serializer): CrailSerializerInstance = {
    CocoaSerializerInstance.getInstance(defaultSerializer)
  }
}

class CocoaSerializerInstance(defaultSerializer: Serializer) extends CrailSparkSerializerInstance(defaultSerializer) {

  override def serializeCrailStream(output: CrailBufferedOutputStream): CrailSerializationStream = {
    new CocoaSerializerStream(defaultSerializer, output)
  }

  override def deserializeCrailStream(input: CrailBufferedInputStream): CrailDeserializationStream = {
    new CocoaDeserializerStream(defaultSerializer, input)
  }
}

object CocoaSerializerInstance {
  private var serInstances: Option[CocoaSerializerInstance] = None

  /**
   * Synchronized so concurrent callers share one instance. The first call's default serializer is
   * kept, and the argument passed on later calls is not used.
   */
  final def getInstance(defaultSerializer: Serializer) = synchronized {
    serInstances match {
      case Some(instance) if instance != null =>
        instance
      case None =>
        val newSer = new CocoaSerializerInstance(defaultSerializer)
        serInstances = Some(newSer)
        newSer
    }
  }
}

class CocoaSerializerStream(defaultSerializer: Serializer, outStream: CrailBufferedOutputStream) extends CrailSparkSerializationStream(defaultSerializer, outStream) {

  /**
   * These tags must equal the reader's constants, since nothing else in the stream identifies the
   * record format.
   */
  val MODE_KRYO: Int = 0
  val MODE_CUSTOM: Int = 1
  val TYPE_INT: Int = 0
  val TYPE_DENSEVECTOR: Int = 1
  val TYPE_BYTEARRAY: Int = 2

  final override def writeBroadcast[T: ClassTag](value: T): Unit = {
    writeObject[T](value)
  }

  // Custom records are written as mode, type, length and raw data; anything else falls back to the default serializer
  final override def writeObject[T: ClassTag](value: T): SerializationStream = {
    value match {
      case bArr: Array[Byte] =>
        outStream.writeInt(MODE_CUSTOM)
        outStream.writeInt(TYPE_BYTEARRAY)
        outStream.writeInt(bArr.length)
        outStream.write(bArr, 0, bArr.length)
      // The runtime check on the backing array is needed because the generic element type is
      // erased. A vector whose data is not an Array[Double] takes the default path.
      case dVec: DenseVector[Double] if (dVec: DenseVector[_]).data.isInstanceOf[Array[Double]] =>
        outStream.writeInt(MODE_CUSTOM)
        outStream.writeInt(TYPE_DENSEVECTOR)
        outStream.writeInt(dVec.length)
        // With stride 1 the elements sit contiguously from offset, so they are written straight
        // from the backing array. Otherwise toArray gathers them first: a 3-element view with
        // stride 2 at offset 1 writes data(1), data(3) and data(5).
        if (dVec.stride == 1) {
          outStream.writeDouble(dVec.data, dVec.offset, dVec.length)
        } else {
          outStream.writeDouble(dVec.toArray, 0, dVec.length)
        }
      case _ =>
        println("[SERIALIZER] Cannot serialize " + value.getClass + ". Using default serializer.")

        // The mode is written before the default serializer's bytes so readObject knows to hand
        // the remainder to it.
        outStream.writeInt(MODE_KRYO)
        super.writeObject(value)
    }

    this
  }

  final override def flush(): Unit = {
  }

  final override def writeKey[T: ClassTag](key: T): SerializationStream = {
    writeObject[T](key)
  }

  final override def writeValue[T: ClassTag](value: T): SerializationStream = {
    writeObject[T](value)
  }

  final override def close(): Unit = {
    if (outStream != null) {
      outStream.close()
    }
  }

  final override def writeAll[T: ClassTag](iter: Iterator[T]): SerializationStream = {
    while (iter.hasNext)
      writeObject[T](iter.next())
    this
  }
}

class CocoaDeserializerStream(defaultSerializer: Serializer, inStream: CrailBufferedInputStream) extends CrailSparkDeserializationStream(defaultSerializer, inStream) {

  val MODE_KRYO: Int = 0
  val MODE_CUSTOM: Int = 1
  val TYPE_INT: Int = 0
  val TYPE_DENSEVECTOR: Int = 1
  val TYPE_BYTEARRAY: Int = 2

  final override def readBroadcast(): Any = {
    readObject[Nothing]()
  }

  final override def readObject[T: ClassTag](): T = {
    val smode: Int = inStream.readInt()

    // Mode 0 means the default serializer wrote the record. Any other mode is read as a custom
    // record that starts with a type tag.
    if (smode == MODE_KRYO) {
      super.readObject()
    } else {
      val stype = inStream.readInt()

      if (stype == TYPE_BYTEARRAY) {
        val length = inStream.readInt()
        val arr = new Array[Byte](length)
        inStream.read(arr)
        arr.asInstanceOf[T]
      } else if (stype == TYPE_DENSEVECTOR) {
        val length = inStream.readInt()
        // A new vector has stride 1 and offset 0, so its data array is filled directly with
        // exactly the count that was written.
        val dVec = new DenseVector[Double](length)
        inStream.readDouble(dVec.data, 0, dVec.data.length)
        dVec.asInstanceOf[T]
      } else {
        println("Error: Unknown stype " + stype)
        null.asInstanceOf[T]
      }
    }
  }

  final override def close(): Unit = {
    if (inStream != null) {
      inStream.close()
    }
  }

  override def available(): Int = {
    // Delegates to the Crail input stream's count of bytes available to read.
    inStream.available()
  }
}
