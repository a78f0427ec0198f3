// Stand-in for the maker's routing-key constants (not served by any registry).
package fr.aquasys.rabbitmq.api.constant

object MailRouting {
  val MAIL_SEND = "mail.send"
}

object StationRouting {
  val SANDRE_CODE_ALL_READ = "station.sandreCode.all.read"
}

object UserRouting {
  val USER_SITE_AVAILABLE = "user.site.available"
}
