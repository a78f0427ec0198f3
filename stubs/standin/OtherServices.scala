// Stand-in for the other services of the information system that this service calls over RabbitMQ
// (station referential, users, mail). It answers SANDRE_CODE_ALL_READ with the rows of codes_sandre
// and USER_SITE_AVAILABLE with the station codes of utilisateurs_stations for the login and station
// type, and appends each MAIL_SEND message as a line to the file MAIL_OUTBOX (default
// target/mails.jsonl): no mail server is rebuilt.
package standin

import java.nio.file.{Files, Paths, StandardOpenOption}

import anorm.SqlParser.scalar
import anorm.SqlStringInterpolation
import controllers.Main
import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.rabbitmq.api.constant.{MailRouting, StationRouting, UserRouting}
import fr.aquasys.rabbitmq.util.LogUtil
import play.api.db.Database
import play.api.libs.json.Json

object OtherServices {
  val outbox = Paths.get(sys.env.getOrElse("MAIL_OUTBOX", "target/mails.jsonl"))

  def handlers(database: Database): Map[String, Main.Handler] = Map(
    StationRouting.SANDRE_CODE_ALL_READ -> ((_, _, _, _) => database.withConnection { implicit c =>
      Json.toJson(SQL"select * from codes_sandre order by champ, code".as(SandreCode.parser.*)).toString
    }),
    UserRouting.USER_SITE_AVAILABLE -> ((message, _, _, _) => database.withConnection { implicit c =>
      Json.toJson(SQL"""select codestation from utilisateurs_stations
                 where login = ${(message \ "login").as[String]} and typestation = ${(message \ "stationType").as[String]}
                 order by codestation""".as(scalar[String].*)).toString
    }),
    MailRouting.MAIL_SEND -> ((message, _, _, _) => {
      Files.write(outbox, (message.toString + "\n").getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND)
      ""
    })
  )

  def main(args: Array[String]): Unit = {
    Main.consume(Main.connection(), handlers(Main.database()), new LogUtil)
    println("Stand-in services started")
  }
}
