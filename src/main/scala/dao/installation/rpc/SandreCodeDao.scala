/*
 * Fetches every Sandre code through a blocking RPC over the message bus.
 */
package dao.installation.rpc

import javax.inject.{Inject, Singleton}

import fr.aquasys.daeau.referentials.sandreCode.model.SandreCode
import fr.aquasys.rabbitmq.api.Producer
import fr.aquasys.rabbitmq.api.constant.StationRouting
import play.api.libs.json.Json

import scala.concurrent.duration.DurationInt
import scala.concurrent.Await

@Singleton
class SandreCodeDao @Inject() extends Producer {
	/**
	 * Sends an empty JSON object on SANDRE_CODE_ALL_READ and blocks up to two minutes;
	 * Await.result throws a TimeoutException if no reply arrives by then.
	 */
	def getAll: Seq[SandreCode] = Await.result[Seq[SandreCode]](this.sendRPC[Seq[SandreCode]](StationRouting.SANDRE_CODE_ALL_READ, Json.obj().toString()), 2.minutes)
}
