/*
 * Resampler mapping particles and weights to new particles inside effect F.
 */
package com.github.lanteren

package object model {
  type Resample[S, F[_]] = (Vector[S], Vector[Double]) => F[Vector[S]]
}
