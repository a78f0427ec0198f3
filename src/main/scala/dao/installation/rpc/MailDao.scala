/*
 * Builds installation-event mails and publishes them on the message bus. sendMail wraps a subject
 * and the HTML body from getMailContent in a JSON payload with a fixed sender and isHtml set to
 * true. getMailContent fills the eventMail.html classpath template from the event, the
 * installation, an environment variable and named parameters, passing installation and event text
 * through escapeHtml.
 */
package dao.installation.rpc

import javax.inject.Inject

import fr.aquasys.daeau.administration.model.SieauParameters
import fr.aquasys.daeau.installation.domain.InstallationEvent
import fr.aquasys.daeau.installation.model.Installation
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.MailRouting
import fr.aquasys.utils.EventUtil
import play.api.libs.json.Json

import scala.io.Source

class MailDao @Inject()() extends Producer {
	def sendMail(email: String, event: InstallationEvent, installation: Installation,  parameters: Seq[SieauParameters]): Unit = {
		// Absent options become empty strings, so an installation with code A1 and no name gives a
		// subject ending in [A1] and a space; the subject is not HTML-escaped.
		val body = Json.obj(
			"message" -> this.getMailContent(event, installation, parameters),
			"subject" -> ("[Evenement] " + EventUtil.getEventLabelByMnemonique(event.eventType
				.getOrElse("")) + " sur l'installation [" + installation.code.getOrElse("") + "] " + installation.
				name.getOrElse("")),
			"from" -> "contact@company.example",
			"to" -> email,
			"isHtml" -> true
		)
		// The payload is published as a string on the MAIL_SEND topic; sendMail returns Unit, so
		// no outcome reaches the caller.
		this.sendTopic(MailRouting.MAIL_SEND, body.toString())
	}
	def getMailContent(event: InstallationEvent, installation: Installation,  parameters: Seq[SieauParameters]): String = {
		val buffer = Source.fromFile(getClass.getResource("/eventMail.html").toURI)
		// Lines are joined with no separator, then each placeholder is replaced at every
		// occurrence; a parameter placeholder takes the value of the first entry with that name,
		// or empty when there is none or its value is unset.
		val mailContent = buffer.getLines().mkString("")
			.replace("{stationCode}", escapeHtml(installation.code.getOrElse("")))
			.replace("{stationName}", escapeHtml(installation.name.getOrElse("")))
			.replace("{date}", event.date.map(date => date.toString("yyyy/MM/dd")).getOrElse(""))
			.replace("{hour}", event.eventHour.map(date => date.toString("HH:mm:ss")).getOrElse(""))
			.replace("{eventType}", EventUtil.getEventLabelByMnemonique(event.eventType.getOrElse("")))
			.replace("{comment}", escapeHtml(event.comment.getOrElse("")))
			.replace("{author}", escapeHtml(event.updateLogin.getOrElse("")))
			.replace("{applicationUrl}", sys.env.getOrElse("APPLICATION_URL", ""))
			.replace("{applicationName}", parameters.find(parameter => parameter.parameter == "applicationName")
				.flatMap(parameter => parameter.value).getOrElse(""))
			.replace("{supportEmail}", parameters.find(parameter => parameter.parameter == "supportMailAddress")
				.flatMap(parameter => parameter.value).getOrElse(""))
			.replace("{supportAddress}", parameters.find(parameter => parameter.parameter == "companyAddress")
				.flatMap(parameter => parameter.value).getOrElse(""))
			.replace("{supportPhone}", parameters.find(parameter => parameter.parameter == "supportPhoneNumber")
				.flatMap(parameter => parameter.value).getOrElse(""))
		// mkString has already drained the lazy line iterator, so closing here loses nothing.
		buffer.close()
		mailContent
	}

	/**
	 * This runs in a single pass, so the '&' of an inserted entity is never escaped again. For
	 * example, a<b becomes a&lt;b.
	 */
	private def escapeHtml(value: String): String = {
		val builder = new StringBuilder
		value.foreach {
			case '<' => builder.append("&lt;")
			case '>' => builder.append("&gt;")
			case '&' => builder.append("&amp;")
			case '"' => builder.append("&quot;")
			case '\'' => builder.append("&#39;")
			case c => builder.append(c)
		}
		builder.toString
	}
}
