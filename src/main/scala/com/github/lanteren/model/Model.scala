/*
 * Builds dynamic count models as binary trees that Reader applies to a parameter tree of the same
 * shape. Each leaf keeps a state vector that drifts as Gaussian random-walk noise scaled by the
 * square root of the time step. The linear predictor sums, over the leaves, the dot product of
 * state and time basis. A count is then drawn from a negative binomial driven by that sum.
 */
package com.github.lanteren.model

import breeze.stats.distributions._
import cats.data.Reader
import scala.math._
import DataTypes._

object DataTypes { type Time = Double; type Eta = Double }

sealed trait State
case class Leaf(x: Vector[Double]) extends State
case class Branch(left: State, right: State) extends State

sealed trait Parameters
case class LeafParameter(m0: Double, c0: Double, sigma: Double, scale: Double) extends Parameters
case class BranchParameter(left: Parameters, right: Parameters) extends Parameters
object Parameters { def perturb(delta: Double): Parameters => Rand[Parameters] = ??? }

case class Model(x0: Rand[State], step: (State, Time) => Rand[State], f: (State, Time) => Eta,
  observation: Eta => NegativeBinomial)

object Model {
  def leaf(basis: Time => Vector[Double]): Reader[Parameters, Model] = Reader {
    // Parameters other than a LeafParameter raise a MatchError. The state length comes from
    // basis(0).size. In the negative binomial, p = e/(scale + e) with e = exp(eta), so the mean
    // count is exp(eta).
    case LeafParameter(m0, c0, sigma, scale) => Model(
      Rand.fromBody(Leaf(Vector.fill(basis(0).size)(m0 + sqrt(c0) * Rand.gaussian.draw))),
      { case (Leaf(x), dt) => Rand.fromBody(Leaf(x.map(_ + sigma * sqrt(dt) * Rand.gaussian.draw))) },
      { case (Leaf(x), t) => (x, basis(t)).zipped.map(_ * _).sum },
      eta => NegativeBinomial(scale, exp(eta) / (scale + exp(eta))))
  }

  val negBin = leaf(_ => Vector(1.0))

  /**
   * At t = 6 with period 24, w is pi/2 and the basis is (0, 1).
   */
  def seasonal(period: Double) = leaf { t => val w = 2 * Pi * t / period; Vector(cos(w), sin(w)) }

  def compose(a: Reader[Parameters, Model], b: Reader[Parameters, Model]): Reader[Parameters, Model] = Reader {
    // The parameter tree must mirror the composition, for example
    // BranchParameter(BranchParameter(p, p), p) for compose(compose(a, b), c). The observation is
    // taken from the left model.
    case BranchParameter(pa, pb) =>
      val (l, r) = (a(pa), b(pb))
      Model(for (x <- l.x0; y <- r.x0) yield Branch(x, y),
        { case (Branch(x, y), dt) => for (u <- l.step(x, dt); v <- r.step(y, dt)) yield Branch(u, v) },
        { case (Branch(x, y), t) => l.f(x, t) + r.f(y, t) },
        l.observation)
  }
}

case class StateSpace(time: Time, state: State)
case class MetropState(ll: Double, params: Parameters, sde: StateSpace)
case class Data(t: Time, y: Int)
