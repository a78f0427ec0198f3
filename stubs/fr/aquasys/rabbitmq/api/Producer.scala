// Stand-in for the maker's RabbitMQ client library (not served by any registry): a small working
// replacement on amqp-client. Messages go through the default exchange to the queue named after
// the routing key; RabbitMQ is found through RABBITMQ_HOST and RABBITMQ_PORT (default this machine).
package fr.aquasys.rabbitmq.api

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import com.rabbitmq.client._
import play.api.libs.json.{Json, Reads}

import scala.concurrent.{Future, Promise}

trait Producer {

  def sendRPC[T: Reads](key: String, body: String): Future[T] = {
    val promise = Promise[T]()
    val correlationId = UUID.randomUUID().toString
    Producer.pending.put(correlationId, reply => promise.complete(scala.util.Try(Json.parse(reply).as[T])))
    val props = new AMQP.BasicProperties.Builder().correlationId(correlationId).replyTo(Producer.replyQueue).build()
    Producer.channel.synchronized(Producer.channel.basicPublish("", key, props, body.getBytes("UTF-8")))
    promise.future
  }

  def sendTopic(key: String, body: String): Unit =
    Producer.channel.synchronized(Producer.channel.basicPublish("", key, null, body.getBytes("UTF-8")))
}

object Producer {
  private val pending = new ConcurrentHashMap[String, String => Unit]()

  private lazy val channel: Channel = {
    val factory = new ConnectionFactory()
    factory.setHost(sys.env.getOrElse("RABBITMQ_HOST", "localhost"))
    factory.setPort(sys.env.getOrElse("RABBITMQ_PORT", "5672").toInt)
    factory.newConnection().createChannel()
  }

  private lazy val replyQueue: String = {
    val queue = channel.queueDeclare().getQueue
    channel.basicConsume(queue, true, new DefaultConsumer(channel) {
      override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit =
        Option(pending.remove(props.getCorrelationId)).foreach(_(new String(body, "UTF-8")))
    })
    queue
  }
}
