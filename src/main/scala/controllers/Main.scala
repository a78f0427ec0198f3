package controllers

import com.google.inject.{AbstractModule, Guice, Injector}
import com.rabbitmq.client._
import controllers.controller.PgsseController
import dao.installationTypes.referentials.controllers.InstallationReferentialsController
import fr.aquasys.rabbitmq.util.{ErrorUtil, LogUtil}
import play.api.db.{Database, Databases}
import play.api.libs.json.{JsValue, Json}

import scala.jdk.CollectionConverters._

/**
 * The start of the service: builds the Guice injector on the database, then answers the RPC
 * messages of each routing key with its controller's handler. Settings come from the environment.
 */
object Main {
  type Handler = (JsValue, Map[String, Any], String, String) => String

  private def setting(name: String, default: String): String = sys.env.getOrElse(name, default)

  def database(): Database = Databases("org.postgresql.Driver",
    setting("DATABASE_URL", "jdbc:postgresql://localhost:5432/installation"),
    config = Map("username" -> setting("DATABASE_USER", "installation"), "password" -> setting("DATABASE_PASSWORD", "installation")))

  def connection(): Connection = {
    val factory = new ConnectionFactory()
    factory.setHost(setting("RABBITMQ_HOST", "localhost"))
    factory.setPort(setting("RABBITMQ_PORT", "5672").toInt)
    factory.newConnection()
  }

  def injector(database: Database): Injector = Guice.createInjector(new AbstractModule {
    override def configure(): Unit = bind(classOf[Database]).toInstance(database)
  })

  /** The routing key of each handler. */
  def handlers(injector: Injector): Map[String, Handler] = {
    val pgsse = injector.getInstance(classOf[PgsseController])
    val referentials = injector.getInstance(classOf[InstallationReferentialsController])
    Map(
      "pgsse.survey.all.read" -> pgsse.getAllSurvey _,
      "pgsse.survey.read" -> pgsse.getSurvey _,
      "pgsse.phase1.list.read" -> pgsse.getPhase1List _,
      "pgsse.diagnostic.create" -> pgsse.createDiagnostic _,
      "pgsse.diagnostic.read" -> pgsse.getDiagnostic _,
      "pgsse.diagnostic.update" -> pgsse.updateDiagnostic _,
      "pgsse.diagnostic.delete" -> pgsse.deleteDiagnostic _,
      "pgsse.campaign.create" -> pgsse.createCampaign _,
      "pgsse.phase1.inprogress.read" -> pgsse.getPhase1InProgress _,
      "pgsse.campaign.read" -> pgsse.getCampaign _,
      "pgsse.campaign.update" -> pgsse.updateCampaign _,
      "pgsse.campaign.delete" -> pgsse.deleteCampaign _,
      "pgsse.campaign.form.create" -> pgsse.createCampaignForm _,
      "pgsse.form.read" -> pgsse.getForm _,
      "pgsse.form.update" -> pgsse.updateForm _,
      "pgsse.form.delete" -> pgsse.deleteForm _,
      "installation.activities.read" -> referentials.getActivities _
    )
  }

  /**
   * Consumes the queue of each routing key: the JSON body goes to its handler with the message's
   * headers (module and user among them), and the answer to the reply-to queue with the
   * correlation id. A handler that fails answers the JSON error.
   */
  def consume(connection: Connection, handlers: Map[String, Handler], logUtil: LogUtil): Channel = {
    val channel = connection.createChannel()
    handlers.foreach { case (key, handler) =>
      channel.queueDeclare(key, false, false, false, null)
      channel.basicConsume(key, true, new DefaultConsumer(channel) {
        override def handleDelivery(tag: String, envelope: Envelope, props: AMQP.BasicProperties, body: Array[Byte]): Unit = {
          val headers: Map[String, Any] = Option(props.getHeaders).map(_.asScala.toMap.map { case (k, v) => k -> v.toString }).getOrElse(Map())
          val answer = try handler(Json.parse(body), headers, headers.getOrElse("module", "").toString, headers.getOrElse("user", "").toString)
          catch { case e: Exception => ErrorUtil.getJsonError(logUtil, s"$key: $e") }
          Option(props.getReplyTo).foreach(replyTo => channel.basicPublish("", replyTo,
            new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId).build(), answer.getBytes("UTF-8")))
        }
      })
    }
    channel
  }

  def main(args: Array[String]): Unit = {
    val services = injector(database())
    consume(connection(), handlers(services), services.getInstance(classOf[LogUtil]))
    println("Installation service started")
  }
}
