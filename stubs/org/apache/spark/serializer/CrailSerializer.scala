// Stand-in for Crail Spark-IO's serializer API, which no registry serves. The default path writes
// each record as a length word and the default serializer's bytes, and reads exactly that back.
package org.apache.spark.serializer

import java.nio.ByteBuffer
import com.ibm.crail.{CrailBufferedInputStream, CrailBufferedOutputStream}

import scala.reflect.ClassTag

abstract class CrailSparkSerializer {
  def newCrailSerializer(defaultSerializer: Serializer): CrailSerializerInstance
}

abstract class CrailSerializerInstance {
  def serializeCrailStream(output: CrailBufferedOutputStream): CrailSerializationStream
  def deserializeCrailStream(input: CrailBufferedInputStream): CrailDeserializationStream
}

abstract class CrailSparkSerializerInstance(defaultSerializer: Serializer) extends CrailSerializerInstance

abstract class CrailSerializationStream extends SerializationStream {
  def writeBroadcast[T: ClassTag](value: T): Unit
}

abstract class CrailDeserializationStream extends DeserializationStream {
  def readBroadcast(): Any
  def available(): Int
}

abstract class CrailSparkSerializationStream(defaultSerializer: Serializer, outStream: CrailBufferedOutputStream) extends CrailSerializationStream {

  private val defaultInstance = defaultSerializer.newInstance()

  override def writeObject[T: ClassTag](value: T): SerializationStream = {
    val bytes = defaultInstance.serialize(value)
    outStream.writeInt(bytes.remaining())
    outStream.write(bytes.array(), bytes.arrayOffset() + bytes.position(), bytes.remaining())
    this
  }
}

abstract class CrailSparkDeserializationStream(defaultSerializer: Serializer, inStream: CrailBufferedInputStream) extends CrailDeserializationStream {

  private val defaultInstance = defaultSerializer.newInstance()

  override def readObject[T: ClassTag](): T = {
    val bytes = new Array[Byte](inStream.readInt())
    inStream.readFully(bytes)
    defaultInstance.deserialize[T](ByteBuffer.wrap(bytes))
  }
}
