/*
 * Reads product rows from the MySQL table product_info, one-hot encodes brand and third-level
 * category, standardizes the price and size columns, and concatenates everything into one features
 * vector per product. The four pipeline stages run in the listed order, so the scaler sees the
 * assembled numeric vector and the last assembler sees all encoded outputs. The first vector by
 * product_id is printed, then the table features.prepared_features that Similarity03 reads is
 * written.
 */
package icu.wuhufly.features

import icu.wuhufly.utils.{CreateUtils, ReadUtils}
import org.apache.spark.ml.feature.{OneHotEncoder, StandardScaler, VectorAssembler}
import org.apache.spark.ml.linalg.SparseVector
import org.apache.spark.ml.Pipeline
import org.apache.spark.sql.{SaveMode, functions}

/**
 * @Description： 对商品特征进行编码及向量拼接，用于计算内容推荐的商品余弦相似度
 */

object PrepareFeatures02 {
  def main(args: Array[String]): Unit = {
    val spark = CreateUtils.getSpark()

    val sc = spark.sparkContext

    // 1. 获取商品数值特征
    val cols = Array("product_id", // 唯一标识需要
      "brand_id", "price", "weight", "height", "length", "width", "three_category_id")
    // product_id feeds no stage, so it passes through the pipeline untouched and keys each output
    // row.
    val productDF = ReadUtils.readFromMysql("product_info", spark)
      .select(cols.map(functions.col(_)): _*)
    // 2. 商品类别独热编码
    val encoder = new OneHotEncoder()
      .setInputCols(Array("brand_id", "three_category_id"))
      .setOutputCols(Array("brand_id_enc", "three_category_id_enc"))
    // 3. 对数值特征组合后进行标准化
    // 3.1 将数值特征向量组合
    val assembler1 = new VectorAssembler()
      .setInputCols(Array("price", "weight", "height", "length", "width"))
      .setOutputCol("numeric_features")
    // 3.2 对数值特征向量进行标准化
    val scaler = new StandardScaler()
      .setInputCol("numeric_features")
      .setOutputCol("numeric_features_std")
    // 4. 将标准化的数值特征与独热编码后的类别特征再次组合
    val assembler2 = new VectorAssembler()
      .setInputCols(Array("numeric_features_std", "three_category_id_enc", "brand_id_enc"))
      .setOutputCol("features")

    // 5. 建立pipeline,pipeline中的数据会按照stages指定的顺序执行转换
    val pipeline = new Pipeline().setStages(
      Array(encoder, assembler1, scaler, assembler2)
    )

    // 6.管道拟合与转换结果
    val resDF = pipeline.fit(productDF).transform(productDF).select("product_id", "features")
    import spark.implicits._
    // 商品id加上前9个特征，共10列
    val head = resDF.orderBy("product_id")
      .as[(Long, SparseVector)]
      .map(t => (t._1.toDouble, t._2.toDense.toArray.slice(0, 9).mkString(",")))
      .head
    // 6.结果展示
    println("--------------------第一条数据前10列结果展示为：---------------------")
    println(s"${head._1},${head._2}")

    // Overwrite replaces any earlier contents, so a rerun leaves one vector per product row read
    // rather than appending duplicates.
    resDF.write.mode(SaveMode.Overwrite).saveAsTable("features.prepared_features")

    sc.stop()
  }
}
