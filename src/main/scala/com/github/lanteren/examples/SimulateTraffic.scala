/*
 * Forecasts traffic from saved posterior samples and writes the summary to a CSV file. The
 * posterior stream is first gathered into one sequence, turned into a sampling distribution over
 * parameters and state, and fed to a forecast stream. The actor system and materializer defined
 * here drive both streams.
 */
package com.github.lanteren.examples

import akka.actor.ActorSystem
import akka.stream._
import akka.stream.scaladsl.{Sink, Source}
import com.github.lanteren.model._
import spray.json._

import cats._
import cats.implicits._
import com.github.lanteren.model.Utilities._
import com.github.lanteren.model.DataTypes._
import breeze.stats.distributions._

import scala.concurrent.Future
import scala.concurrent.ExecutionContext.Implicits.global

object SimulateTraffic extends App with TrafficModel with DataProtocols {
  implicit val system = ActorSystem("SimulateTraffic")
  implicit val materializer = ActorMaterializer()

  import Streaming._

  val posterior = readPosterior[MetropState]("data/ZipReduceParameterSpace-1.json", 0, 1)
    .runWith(Sink.seq)

  // follows the left-most path of the state tree down to its first leaf
  def getFirstState(state: State, t: Time, firstModel: Model): Eta = state match {
    case l @ Leaf(_) => firstModel.f(l, t)
    case Branch(l, r) => getFirstState(l, t, firstModel)
  }

  // the daily component is the right child of the left branch
  def getDailyState(state: State, t: Time, model: Model): Eta = state match {
    case b: Branch => b match {
      case Branch(l: Branch, _) => model.f(l.right, t)
      // Fails when the left child is a leaf.
      case _ => throw new Exception("Could not get daily state")
    }
    case _ => throw new Exception("Could not get daily state")
  }

  // the weekly component is the right child of the root, when the left child is a branch
  def getWeeklyState(state: State, t: Time, model: Model): Eta = state match {
    case b: Branch => b match {
      case Branch(_: Branch, r) => model.f(r, t)
      case _ => throw new Exception
    }
    case _ => throw new Exception
  }

  def forecast(init: Rand[(Parameters, State)]): Future[IOResult] = {
    // Time runs from 0 to 500 in steps of one twelfth, so there are twelve points per unit of
    // time.
    Source(0.0 to 500.0 by (1.0/12.0))
      .via(SimulateData.forecast(weeklyMod.run, 0.0, init))
      .map(_.sample(1000).toVector)
      .async
      .map(SimulateData.summariseForecast(weeklyMod.run, 0.95))
      .map(_.show)
      .runWith(writeStreamToFile("data/SimulatedTraffic.csv"))
  }

  val res = for {
    p <- posterior

    // Pairs each posterior draw's parameters with its latent state to form the forecast's starting
    // distribution.
    init = createDist(p, (s: MetropState) => (s.params, s.sde.state))

    res <- forecast(init)

  } yield res

  // Runs on success and on failure alike, so the actor system is shut down either way.
  res onComplete { x =>
    system.terminate
  }
}
