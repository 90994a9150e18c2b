/*
 * Builds a 0/1 customer-by-product matrix from features.mapping and runs an SVD, keeping the
 * singular values that first reach 95% of their sum. It scales the matching rows of V by those
 * values to get one feature vector per product. Products are then split into those customer 5811
 * bought and those they did not. Each unbought product is scored by its mean cosine similarity to
 * the bought ones, and the top five are printed.
 */
package icu.wuhufly.features

import icu.wuhufly.utils.{CreateUtils, LoadUtils}
import org.apache.spark.mllib.linalg.{Matrices, SparseVector}
import org.apache.spark.mllib.linalg.distributed.{CoordinateMatrix, MatrixEntry}

object Matrix052 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()
    import spark.implicits._
    val sc = spark.sparkContext

    // load data
    LoadUtils.loadAll(spark)
    // build the customer-product matrix
    val data = spark.sql(
      """
          |select customer_mapping, product_mapping
          |  from features.mapping
          |""".stripMargin)
      .as[(Long, Long)]
      .map(x => MatrixEntry(x._1, x._2, 1))
      .rdd
    val matrix = new CoordinateMatrix(data).toIndexedRowMatrix()
    // Sorting by index takes the lowest-indexed row present, which is not index 0 if that customer
    // has no entries.
    val head = matrix.rows.sortBy(_.index).take(1).head
    println("---------------第一行前5列结果展示为---------------")
    println(head.vector.toDense.toArray.slice(0, 5).mkString(","))

    // svd
    println("svd: ")
    // At most 20 singular values are kept, in descending order, so the cumulative sum below grows
    // fastest at the start.
    val svd = matrix.computeSVD(20)

    val sigmas = svd.s.toDense.toArray
    // Example: sigmas 5, 3, 2 sum to 10, so the threshold is 9.5. Running sums are 5, 8, 10, the
    // first match is position 2, and index becomes 3.
    val sigmas_sum = sigmas.sum
    // number of singular values up to the first cumulative sum reaching 95% of the total
    val index = sigmas
      .zipWithIndex
      .map(t => (t._1, sigmas.slice(0, t._2 + 1).sum))
      .indexWhere(_._2 >= sigmas_sum * 0.95) + 1

    // Matrices.dense reads its values column-major, so the first index * numRows values of V are
    // its first index columns; transposed, they give index rows, one column per product.
    val newV = Matrices.dense(svd.V.numRows, index, svd.V.toArray.slice(0, index * svd.V.numRows)).transpose

    // A diagonal index×index matrix of the kept sigmas times newV gives Σ·Vᵀ, so column j is
    // product j's scaled feature vector.
    val res = new CoordinateMatrix(
      sc.makeRDD(sigmas.slice(0, index).zipWithIndex.map(t => MatrixEntry(t._2, t._2, t._1)))
    ).toIndexedRowMatrix()
      .multiply(newV)

    // transposed, each row holds one product's features under its product_mapping
    val rdd = res.toCoordinateMatrix().transpose().toIndexedRowMatrix().rows.map(r => (r.index, r.vector))
    rdd.toDF("product_mapping", "features").createOrReplaceTempView("mapping_features")

    spark.sql(
      """
        |select t1.product_id, t2.features
        |  from features.mapping t1
        |    join mapping_features t2
        |    on t1.product_mapping = t2.product_mapping
        |""".stripMargin).createOrReplaceTempView("temp")

    // Left join plus the null check keeps only products customer 5811 has not bought.
    spark.sql(
      """
        |select t1.* from temp t1
        |  left join (select product_id from features.mapping where customer_id=5811) t2
        |  on t1.product_id = t2.product_id
        |  where t2.product_id is null
        |""".stripMargin).createOrReplaceTempView("temp1")

    spark.sql(
      """
        |select * from temp
        |  where product_id in (select product_id from features.mapping where customer_id=5811)
        |""".stripMargin).createOrReplaceTempView("temp2")
    // 计算相似度
    println("calculate similarity: ")
    // With no ON condition, every unbought product is paired with every bought one.
    spark.sql(
      """
        |select t1.product_id as product_id1, t1.features as feature1,
        |  t2.product_id as product_id2, t2.features as feature2
        |  from temp1 t1
        |  join temp2 t2
        |""".stripMargin)
      .as[(Long, SparseVector, Long, SparseVector)]
      .map { t =>
        val dot = t._2.dot(t._4)
        // A zero vector makes the denominator 0 and the similarity NaN.
        val normA = math.sqrt(t._2.toDense.toArray.map(math.pow(_, 2)).sum)
        val normB = math.sqrt(t._4.toDense.toArray.map(math.pow(_, 2)).sum)
        (t._1, dot / (normA * normB))
      }
      .toDF("product_id", "similarity")
      .createOrReplaceTempView("res_tbl")
    println("------------------------推荐Top5结果如下------------------------")
    // zipWithIndex counts from 0, so the printed ranks run top0 to top4.
    spark.sql(
      """
        |select product_id, avg(similarity) as similarity
        |  from res_tbl
        |  group by product_id
        |  order by similarity desc
        |""".stripMargin)
      .as[(Long, Double)]
      .head(5)
      .zipWithIndex
      .map(t => "相似度top%d(商品id：%d，平均相似度：%.6f)"
        .format(t._2, t._1._1, t._1._2))
      .foreach(println)

    sc.stop()

  }
}
