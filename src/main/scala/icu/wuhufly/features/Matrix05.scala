/*
 * Builds a customer-by-product matrix from features.mapping, reduces it with a truncated SVD and
 * scores products by cosine similarity in the reduced space. The singular values and V are cut to
 * k components and combined into a k-by-products matrix, whose columns are then compared pairwise.
 * The resulting pairs pass through temporary views that order them, map indices back to product
 * ids, and average each candidate's similarity to customer 5811's products, printing the top five.
 */
package icu.wuhufly.features

import icu.wuhufly.utils.{CreateUtils, LoadUtils}
import org.apache.spark.mllib.linalg.distributed.{CoordinateMatrix, MatrixEntry}
import org.apache.spark.mllib.linalg.Matrices
import org.apache.spark.sql.SparkSession

object Matrix05 {
    
    def main(args: Array[String]): Unit = {
        val spark: SparkSession = CreateUtils.getSpark()
        val sc = spark.sparkContext
        
        // Must run before the SQL below, which reads the features tables through this session.
        LoadUtils.loadAll(spark)
        
        import spark.implicits._
    
        // Each mapping row becomes an entry of 1.0 at (customer_mapping, product_mapping), so the
        // mapping values serve directly as row and column indices and must be non-negative.
        val coorMat = new CoordinateMatrix(
            spark.sql(
                """
                  |select customer_mapping, product_mapping
                  |  from features.mapping
                  |""".stripMargin)
                .as[(Long, Long)]
                .map(t => new MatrixEntry(t._1, t._2, 1D))
                .rdd)
        // Rows are keyed by customer index and columns by product index.
        val svdMat = coorMat.toIndexedRowMatrix()
        
        // 按行索引排序后取第一行
        val head = svdMat.rows.sortBy(_.index).take(1).head
        println("---------------第一行前5列结果展示为---------------")
        // toDense fills the sparse row with zeros, so the slice shows the first five product
        // columns even where the customer bought none of them.
        println(head.vector.toDense.toArray.slice(0, 5).mkString(","))
        
        // Asks for 20 singular values, so the k chosen below can be at most the number returned.
        val svd = svdMat.computeSVD(20)
        
        val sigmas = svd.s.toDense.toArray
        val total = sigmas.sum
        // k counts the singular values up to the first prefix sum reaching 95% of the total. For
        // sigmas 5,3,2 (total 10, target 9.5), the prefix sums are 5,8,10, so k = 3.
        val k = sigmas.zipWithIndex.map(t => (t._1, sigmas.slice(0, t._2 + 1).sum)).indexWhere(_._2 >= total * 0.95) + 1 // 根据奇异值总和的95%时选择k值
        // V's first k columns, transposed: k rows, one column per product
        val newV = Matrices.dense(svd.V.numRows, k, svd.V.toArray.slice(0, k * svd.V.numRows)).transpose
        
        // With entries only on the diagonal this is a k-by-k Σ, and multiplying by newV scales row
        // i of Vᵀ by sigma i, giving a k-by-products matrix whose columns are the products in the
        // reduced space.
        val res = new CoordinateMatrix(sc.makeRDD(sigmas.slice(0, k).zipWithIndex.map(t => new MatrixEntry(t._2, t._2, t._1))))
                  .toIndexedRowMatrix().multiply(newV) //k个特征构成的分解后结果
        
        // columnSimilarities yields cosine similarity only for column pairs with i < j.
        val similarity = res.columnSimilarities().entries.map(e => (e.i, e.j, e.value))
        
        similarity.toDF("product1", "product2", "similarity").createOrReplaceTempView("temp")
        
        // 保留k个特征下商品（列）之间的相似度
        spark.sql(
            """
              |select distinct product1 as product1_mapping, product2 as product2_mapping, similarity
              |from (
              |  select product1, product2, similarity from temp where product1 < product2
              |  union select product2, product1, similarity from temp where product2 < product1
              |) t1
              |""".stripMargin).createOrReplaceTempView("product_similarity")
        
        // The union all restores both directions of each pair so every product can appear as
        // product_id1, and pairs of the same product id are dropped.
        spark.sql(
            """
               |select t1.product_id as product_id1, t3.product_id as product_id2, t2.similarity
               |  from (select distinct product_id, product_mapping from features.mapping) t1
               |  join (
               |    select product1_mapping, product2_mapping, similarity
               |      from product_similarity
               |    union all select product2_mapping, product1_mapping, similarity
               |      from product_similarity
               |  ) t2
               |  join (select distinct product_id, product_mapping from features.mapping) t3
               |    on t1.product_mapping = t2.product1_mapping
               |     and t2.product2_mapping = t3.product_mapping
               |     and t1.product_id != t3.product_id
               |""".stripMargin).createOrReplaceTempView("newTemp")

        println("mid: ")
        spark.sql("select * from newTemp").show(5, truncate = false)

        // Candidates are products bought by users in features.toptenuser; each is scored by its
        // average similarity to the products customer 5811 bought, and the five highest are kept.
        val tuples = spark.sql(
            """
                 |select t1.product_id1, avg(t1.similarity) as similarity
                 |  from newTemp t1
                 |  join (
                 |    select t1.*
                 |      from features.mapping t1
                 |        where customer_id in (select customer_id from features.toptenuser)
                 |  ) t2
                 |    on t1.product_id1 = t2.product_id
                 |  where t1.product_id2 in (select product_id from features.mapping where customer_id = 5811)
                 |  group by t1.product_id1
                 |  order by similarity desc
                 |  limit 5
                 |""".stripMargin)
            .as[(Long, Double)].collect()
        println("------------------------推荐Top5结果如下------------------------")
        // The rank printed is the zero-based index, so the best product is shown as top0.
        tuples.zipWithIndex.foreach(t => println(f"相似度top${t._2}%d(商品id：${t._1._1}%d，平均相似度：${t._1._2}%.6f)"))
        
        // Stops the context shared with the session returned by getSpark.
        sc.stop()
    }
    
}
