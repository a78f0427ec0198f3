package support

import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import anorm.{ResultSetParser, SQL}
import com.google.inject.Injector
import com.rabbitmq.client.{AMQP, CancelCallback, DeliverCallback}
import controllers.Main
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import play.api.libs.json.{JsValue, Json}
import standin.OtherServices

import scala.io.Source
import scala.jdk.CollectionConverters._
import scala.reflect.{ClassTag, classTag}

/**
 * The service as the start joins it (same settings, injector and consumers), with the stand-in
 * services, on the test database.
 */
object TestSupport {
  lazy val database: Database = Main.database()
  lazy val injector: Injector = Main.injector(database)
  private lazy val schema = Source.fromResource("schema.sql").mkString
  private lazy val connection = Main.connection()
  private lazy val started: Unit = {
    Main.consume(connection, Main.handlers(injector), new LogUtil)
    Main.consume(connection, OtherServices.handlers(database), new LogUtil)
  }

  def instance[T: ClassTag]: T = injector.getInstance(classTag[T].runtimeClass).asInstanceOf[T]

  /** Recreates the schema, then runs the statements. */
  def load(statements: String*): Unit = database.withConnection { c =>
    val statement = c.createStatement()
    (schema +: statements).foreach(statement.execute)
    statement.close()
  }

  def query[T](sql: String)(parser: ResultSetParser[T]): T = database.withConnection(implicit c => SQL(sql).as(parser))

  /** Sends the body on the routing key, as the user, and gives the answer. */
  def rpc(key: String, body: String, user: String = "jdoe"): JsValue = {
    started
    val channel = connection.createChannel()
    try {
      val replies = new LinkedBlockingQueue[String]()
      val queue = channel.queueDeclare().getQueue
      channel.basicConsume(queue, true, ((_, delivery) => replies.put(new String(delivery.getBody, "UTF-8"))): DeliverCallback,
        (_ => ()): CancelCallback)
      val headers = Map[String, AnyRef]("user" -> user, "module" -> "SIEAU").asJava
      channel.basicPublish("", key, new AMQP.BasicProperties.Builder().replyTo(queue).correlationId("test").headers(headers).build(),
        body.getBytes("UTF-8"))
      Json.parse(Option(replies.poll(30, TimeUnit.SECONDS)).getOrElse(throw new AssertionError(s"no answer on $key")))
    } finally channel.close()
  }

  /** Makes sure the stand-in services answer. */
  def standIn(): Unit = started
}
