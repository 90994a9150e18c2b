/*
 * Recommends products to customer 5811 by content similarity. Candidates are products in
 * features.buy_table this customer never bought, and each candidate's vector is compared with
 * every product the customer did buy. The cosine scores are averaged per candidate. Temp views
 * hand results from one query to the next, so the steps must run in this order, and the five
 * highest averages are printed.
 */
package icu.wuhufly.features

import icu.wuhufly.utils.CreateUtils
import org.apache.spark.ml.linalg.SparseVector

/**
 * @Description: 根据指定用户历史购买商品向量和用户未购买商品向量，计算内容推荐的余弦相似度。
 *               根据相似度由高到低排序，选出Top5推荐给指定用户
 */
object Similarity03 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()

    val sc = spark.sparkContext

    spark.sql(
      """
        |select distinct t1.product_id
        |  from features.buy_table t1
        |  left join (select distinct product_id from features.buy_table where customer_id = 5811) t2
        |  on t1.product_id = t2.product_id
        |  where t2.product_id is null
        |""".stripMargin).createOrReplaceTempView("temp")

    import spark.implicits._
    // The outer join has no ON clause, so it pairs every candidate with every purchase; a product
    // bought twice appears twice in t2 and weighs double in the average.
    spark.sql(
      """
        |select t1.product_id as similarity_id, t1.features as feature1, t2.product_id as specify_id, t2.features as feature2
        |from (
        |  select t1.product_id, t2.features
        |    from temp t1
        |    join features.prepared_features t2
        |    on t1.product_id = t2.product_id
        |) t1
        |join (
        |  select t1.product_id, t2.features
        |    from (select product_id from features.buy_table where customer_id = 5811) t1
        |    join features.prepared_features t2
        |    on t1.product_id = t2.product_id
        |  ) t2
        |""".stripMargin)
      .as[(Long, SparseVector, Long, SparseVector)]
      .map(row => {
        val dot = row._2.dot(row._4)
        val normA = math.sqrt(row._2.toDense.toArray.map(math.pow(_, 2)).sum)
        val normB = math.sqrt(row._4.toDense.toArray.map(math.pow(_, 2)).sum)
        (row._1, dot / (normA * normB))
      }).toDF("product_id", "similarity")
      .createOrReplaceTempView("similarity")

    // Example: similarities 0.8 and 0.6 against two purchased items give 0.7.
    val res = spark.sql(
      "select product_id, avg(similarity) as similarity from similarity group by product_id order by similarity desc")

    println("------------------------推荐Top5结果如下------------------------")
    res.as[(Long, Double)].head(5).zipWithIndex.foreach(t =>
      println("相似度top%d(商品id：%d，平均相似度：%.6f)".format(t._2 + 1, t._1._1, t._1._2))
    )

    sc.stop()
  }
}
